/*
 * Checks the project list screen: it lists the two open projects, loads the work types once even
 * when shown again, passes a project's order, type and installation type on a tap, asks for an
 * update when the server reports another version, goes back to login on an empty reply, and its
 * menu opens help and absences and logs out. open waits until the list, the types and every
 * progress dialog are done, so the checks after it see a settled screen.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class MainActivityTest extends StubbedBackend {

    private MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listaProyectos);
        // every request answered: the lists are filled and no progress dialog is left
        waitFor(() -> list.getAdapter() != null && !AppController.types.isEmpty()
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return activity;
    }

    @Test
    public void listsTheOpenProjectsAndFetchesTheWorkTypes() throws Exception {
        MainActivity activity = open();
        ListView list = activity.findViewById(R.id.listaProyectos);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("P1001", ((Proyecto) list.getAdapter().getItem(0)).numero_pedido);
        assertTrue(AppController.types.contains("INSTALACION"));
        open(); // the project list shown again keeps the server's types once
        // The list size equals the TIPOS_TRABAJO row count, so the second open added no
        // duplicates.
        assertEquals(count("SELECT * FROM TIPOS_TRABAJO"), AppController.types.size());
        // With the seeded CONFIG version no update dialog titled Norteval is shown.
        assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Norteval".equals(shadowOf((AlertDialog) d).getTitle())));

        shadowOf(list).performItemClick(1);
        Intent options = shadowOf(activity).getNextStartedActivity();
        // This screen reads the order number under the extra key numeropedido.
        assertEquals("P1002", options.getStringExtra("numeropedido"));
        assertEquals("DIVIDENDO2019", options.getStringExtra("tipo"));
        assertEquals("MULTICABECERA", options.getStringExtra("tipo_inst"));
    }

    @Test
    public void anOtherVersionOnTheServerAsksForTheUpdate() throws Exception {
        // Changing CONFIG.VERSION on the backend is enough to bring up the update dialog.
        sql("UPDATE CONFIG SET VERSION = '2.0'");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Norteval".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void anEmptyReplyIsReportedAndLeadsBackToTheLogin() throws Exception {
        // A local server that answers 200 with no body on every path; a length of -1 means no
        // response body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Pointing urlBase at this server makes every request from the activity get the empty
        // reply.
        AppController.urlBase = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Ha fallado la descarga de datos.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        empty.stop(0);
    }

    @Test
    public void menuOpensHelpAbsencesAndLogsOut() throws Exception {
        MainActivity activity = open();
        // Stores a login so the logout step has something to clear.
        AppController.saveLoginData(activity, "tecnico", "obras2024");
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The fourth menu item shows the app version.
        assertEquals("Versión " + AppController.version, menu.getItem(3).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("manualobras.htm"));

        activity.onOptionsItemSelected(menu.findItem(R.id.ausencias));
        assertEquals(AusenciasActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_logout));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logout empties the saved user, so it reads back as the "" default.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("user", ""));
    }
}
