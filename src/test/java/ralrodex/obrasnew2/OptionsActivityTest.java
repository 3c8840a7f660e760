/*
 * Tests the options screen of a project against the test backend that StubbedBackend sets up.
 * open() starts it with the extras the project list passes. It then waits until the list has an
 * adapter and no dialog is still showing. options() reads the labels in list order. The tests
 * check which options appear for two sample projects, and what a technical close does when the
 * server accepts it and when it refuses it.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivityTest extends StubbedBackend {

    // Opens the project's options as the project list does, and waits for both downloads of its flags
    private OptionsActivity open(String pedido, String tipo, String tipoInst) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)
                .putExtra("codemp", "01").putExtra("numeropedido", pedido).putExtra("tipo", tipo)
                .putExtra("tipo_inst", tipoInst).putExtra("div_tipo_inst", tipo).putExtra("div_numero_pedido", "");
        OptionsActivity activity = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listOptions);
        // Waiting until every dialog shown so far is closed lets a later getLatestAlertDialog
        // return the dialog that the test itself opens.
        waitFor(() -> list.getAdapter() != null && ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
        return activity;
    }

    private static List<String> options(OptionsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listOptions)).getAdapter();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            options.add((String) adapter.getItem(i));
        return options;
    }

    @Test
    public void optionsFollowTheProjectsFlags() throws Exception {
        // For P1001 (type ANTENA) the list includes Materiales and Cierre técnico. For P1002 (type
        // DIVIDENDO2019, MULTICABECERA) both are absent and Dividendo is added instead.
        assertEquals(List.of("Datos proyecto", "Control horas", "Materiales", "Fotos", "Documentos adjuntos",
                "Firma cliente", "Cierre técnico"), options(open("P1001", "ANTENA", "")));
        assertEquals(List.of("Datos proyecto", "Control horas", "Fotos", "Documentos adjuntos", "Firma cliente",
                "Dividendo"), options(open("P1002", "DIVIDENDO2019", "MULTICABECERA")));
    }

    @Test
    public void technicalCloseStoresTheStateAndReturnsToTheList() throws Exception {
        OptionsActivity activity = open("P1001", "ANTENA", "");
        // Index 6 is Cierre técnico in P1001's list above (Datos proyecto is 0).
        shadowOf((ListView) activity.findViewById(R.id.listOptions)).performItemClick(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes only after the server's reply is handled, so it is awaited rather
        // than checked at once.
        waitFor(activity::isFinishing);
        assertEquals("CIERRE_TECNICO", value("SELECT ESTADO FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = 'P1001'"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedCloseIsReportedAndTheScreenStays() throws Exception {
        OptionsActivity activity = open("P1001", "ANTENA", "");
        sql("UPDATE USUARIOS SET PASSWD = 'otra'"); // the password changed on the server meanwhile
        // AppController still holds the old password, so the backend's login check fails and the
        // close request is refused.
        shadowOf((ListView) activity.findViewById(R.id.listOptions)).performItemClick(6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is seen only as a toast; the waits end when its text matches.
        waitFor(() -> "Usuario no autorizado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The project must still be open, showing that nothing was written for the refused
        // request.
        assertEquals("ABIERTO", value("SELECT ESTADO FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = 'P1001'"));
    }
}
