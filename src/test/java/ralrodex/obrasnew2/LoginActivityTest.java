/*
 * Checks the login screen against the backend: right credentials open MainActivity and save the
 * user in prefs and in AppController, a wrong password shows the server's message in an "Error
 * login" dialog, a closed port gives a dialog with the same title, an empty user gets a field
 * error, and saved credentials log in at start without typing. login only fills both fields and
 * taps the button, so each test waits for the answer.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import java.net.ServerSocket;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends StubbedBackend {

    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    @Test
    public void rightLoginOpensTheProjectListAndIsSaved() throws Exception {
        // PASSWORD comes from the StubbedBackend superclass.
        LoginActivity activity = login("tecnico", PASSWORD);
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tecnico", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("user", ""));
        assertEquals("tecnico", AppController.user);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        login("tecnico", "mala");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error login".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usuario o contraseña incorrectos.", shadowOf(dialog).getMessage());
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        // A ServerSocket on port 0 gets a free port, and closing it at once leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppController.urlBase = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        login("tecnico", PASSWORD);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void emptyUserGetsAFieldError() throws Exception {
        LoginActivity activity = login("", PASSWORD);
        EditText user = activity.findViewById(R.id.editTextEmail);
        waitFor(() -> user.getError() != null);
        assertEquals("Error en email", user.getError().toString());
    }

    @Test
    public void savedLoginIsUsedOnStart() throws Exception {
        // Credentials are stored first, so the activity logs in by itself once set up.
        AppController.saveLoginData(RuntimeEnvironment.getApplication(), "tecnico", PASSWORD);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
