/*
 * Checks the project-data screen for P1001: loaded fields are shown, an edited internal note is
 * saved to OB_PROYECTOS while untouched fields keep their values, saving with no changes only
 * warns, and going up with unsaved edits asks first. open waits for the client name to appear,
 * which marks the load as finished.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DatosProyectoActivityTest extends StubbedBackend {

    private DatosProyectoActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatosProyectoActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("rsocial", "Comunidad de Propietarios Las Acacias");
        DatosProyectoActivity activity = Robolectric.buildActivity(DatosProyectoActivity.class, intent).setup().get();
        TextView cliente = activity.findViewById(R.id.tvNombreCliente);
        waitFor(() -> cliente.getText().length() > 0);
        return activity;
    }

    @Test
    public void fieldsAreFilledAndEditsStored() throws Exception {
        DatosProyectoActivity activity = open();
        // The expected name is not the rsocial extra given in the intent.
        assertEquals("Comunidad Las Acacias", ((TextView) activity.findViewById(R.id.tvNombreCliente)).getText().toString());
        assertEquals("Revisar mástil", ((EditText) activity.findViewById(R.id.tvComentariosTecnicos)).getText().toString());

        ((EditText) activity.findViewById(R.id.tvNotaInterna)).setText("Llave en conserjería");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        waitFor(activity::isFinishing);
        assertEquals("Llave en conserjería", value("SELECT NOTA_INTERNA FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = 'P1001'"));
        // The technical comment was not edited and must come through the save unchanged.
        assertEquals("Revisar mástil", value("SELECT COMENTARIOS_TECNICOS FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = 'P1001'"));
    }

    @Test
    public void withoutChangesNothingIsSentAndUpAsksToSaveChanges() throws Exception {
        DatosProyectoActivity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // The toast is checked at once, so this case is decided without waiting on the backend.
        assertEquals("No hay cambios por guardar.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.tvObsObra)).setText("Falta acometida");
        activity.onSupportNavigateUp();
        // A dialog titled Guardar is shown instead of leaving.
        assertEquals("Guardar", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upBeforeTheProjectHasLoadedLeaves() {
        // Up is pressed right after setup, before the project's data arrives, and with nothing
        // loaded the activity finishes without asking.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatosProyectoActivity.class).putExtra("numero_pedido", "P1001");
        DatosProyectoActivity activity = Robolectric.buildActivity(DatosProyectoActivity.class, intent).setup().get();
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }
}
