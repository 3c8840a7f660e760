/*
 * Tests the materials screen of project P1001 (company 01) against the test backend that
 * StubbedBackend sets up. open() launches the activity and waits for the materials list to get its
 * adapter. One test adds a dispatched material through the picker dialog, saves it from the menu
 * and checks the stored row. The other fills the free-material dialog, first with one required
 * field left empty, then complete. Both tests end by reopening the screen, which loads the list
 * again from the backend.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MaterialesActivityTest extends StubbedBackend {

    private MaterialesActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialesActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("codemp", "01");
        MaterialesActivity activity = Robolectric.buildActivity(MaterialesActivity.class, intent).setup().get();
        // The list has no adapter until the activity has handled the backend's reply, so counting
        // before this wait would fail on a null adapter.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(MaterialesActivity activity) {
        return activity.findViewById(R.id.listMaterials);
    }

    @Test
    public void dispatchedMaterialsAddedAndSavedAreListedOnReopening() throws Exception {
        MaterialesActivity activity = open();
        assertEquals(2, list(activity).getAdapter().getCount());

        activity.materiales_nuevoMaterial(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second entry of the picker, which the database checks below expect to
        // be AMP-02.
        shadowOf((ListView) shadowOf(dialog).getView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list(activity).getAdapter().getCount() == 3);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Saving answers asynchronously, so the row is awaited before its columns are read.
        waitFor(() -> count("SELECT * FROM OB_MATERIALES WHERE CODART = 'AMP-02'") == 1);
        assertEquals("ALMACEN", value("SELECT TIPO FROM OB_MATERIALES WHERE CODART = 'AMP-02'"));
        // assertEquals(Object, Object) compares a boxed Double, so the column must come back as a
        // Double and not another number type.
        assertEquals(2.0, value("SELECT CANTIDAD FROM OB_MATERIALES WHERE CODART = 'AMP-02'"));
        // A fresh activity reloads from the backend, so the third entry (2 listed at first plus 1
        // added) shows it was stored and not only shown.
        assertEquals(3, list(open()).getAdapter().getCount());
    }

    // Fills the free material dialog: código, descripción, precio, cantidad
    private Dialog freeMaterial(MaterialesActivity activity, String... values) {
        activity.materiales_nuevoMaterialLibre(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The ids follow the order of the values, so values needs at least four elements or the
        // loop throws ArrayIndexOutOfBoundsException.
        int[] fields = {R.id.editTextCod, R.id.editTextDescr, R.id.editTextPrecio, R.id.editTextCanti};
        for (int i = 0; i < fields.length; i++)
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        // The dialog is returned so the caller can read the error set on a field after this click.
        dialog.findViewById(R.id.acceptBtn).performClick();
        return dialog;
    }

    @Test
    public void freeMaterialIsStoredAndEachFieldRequired() throws Exception {
        MaterialesActivity activity = open();
        Dialog dialog = freeMaterial(activity, "TAC-9", "Tacos", "", "4");
        assertEquals("Campo precio obligatorio", ((EditText) dialog.findViewById(R.id.editTextPrecio)).getError().toString());
        dialog = freeMaterial(activity, "TAC-9", "Tacos", "0.2", "");
        assertEquals("Campo cantidad obligatorio", ((EditText) dialog.findViewById(R.id.editTextCanti)).getError().toString());
        // No wait is needed here, because a rejected entry sends nothing and the count must stay
        // at 0.
        assertEquals(0, count("SELECT * FROM OB_MATERIALES WHERE CODART = 'TAC-9'"));

        freeMaterial(activity, "TAC-9", "Tacos de 6 mm", "0.2", "40");
        waitFor(() -> count("SELECT * FROM OB_MATERIALES WHERE CODART = 'TAC-9'") == 1);
        assertEquals("LIBRE", value("SELECT TIPO FROM OB_MATERIALES WHERE CODART = 'TAC-9'"));
        assertEquals("Tacos de 6 mm", value("SELECT DESCRIPCION FROM OB_MATERIALES WHERE CODART = 'TAC-9'"));
        // 3 is the 2 entries listed at first plus TAC-9.
        assertEquals(3, list(open()).getAdapter().getCount());
    }
}
