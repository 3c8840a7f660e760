/*
 * Exercises the dividend screen of the multi-header project P1002: its figures are saved to
 * OB_PROYECTOS or refused when one is blank, and its header list lets entries kept in OB_CABECERAS
 * be added, edited and deleted, with form checks and a refusal of a header number that already
 * exists. open waits until both the figures and the two seeded headers are shown, and header fills
 * whichever dialog is latest, so a test must open the header dialog first.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DividendoProyectoActivityTest extends StubbedBackend {

    private DividendoProyectoActivity activity;

    // Opens the dividend of P1002 (MULTICABECERA: headers 1 and 2) once its figures and headers are loaded
    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DividendoProyectoActivity.class)
                .putExtra("numero_pedido", "P1002").putExtra("tipo_inst", "MULTICABECERA").putExtra("codemp", "01");
        activity = Robolectric.buildActivity(DividendoProyectoActivity.class, intent).setup().get();
        // Both must be shown, since either could still be loading when setup returns.
        waitFor(() -> text(R.id.etDividendoAntenas).equals("2") && headers().getCount() == 2);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private ListView headers() {
        return activity.findViewById(R.id.listaCabeceras);
    }

    // Fills the header dialog (opened by a tap on the add image or on a header) and accepts it
    private void header(String cabecera, String viviendas) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nDialogCabecera)).setText(cabecera);
        ((EditText) dialog.findViewById(R.id.nDialogVivenda)).setText(viviendas);
        dialog.findViewById(R.id.btnDialogAceptar).performClick();
    }

    @Test
    public void figuresAreSaved() throws Exception {
        open();
        assertEquals("24", text(R.id.etDividendoViviendas));
        ((EditText) activity.findViewById(R.id.etDivivendoOtros)).setText("5");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        waitFor(() -> "Cambios guardados con éxito.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, value("SELECT DIV_OTROS FROM OB_PROYECTOS WHERE NUMERO_PEDIDO = 'P1002'"));

        ((EditText) activity.findViewById(R.id.edDividendoBloques)).setText(" ");
        // A lone space counts as empty, so the save is refused and its toast appears at once.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        assertEquals("Faltan campos por rellenar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headersAreAddedEditedAndDeleted() throws Exception {
        open();
        activity.findViewById(R.id.btnAddCabecera).performClick();
        header("3", "8");
        waitFor(() -> headers().getCount() == 3);

        shadowOf(headers()).performItemClick(0);
        // Idling the main looper lets the edit dialog show and lay out before its widths are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.dialogTitle, R.id.nDialogCabecera, R.id.btnCabeceraDelete, R.id.btnDialogDescartar, R.id.btnDialogAceptar}) {
            View view = ShadowDialog.getLatestDialog().findViewById(id);
            view.measure(0, 0); // the width its text needs
            // Each title, field and button must be at least as wide as its text, so none is cut
            // off.
            assertTrue("reads in full", view.getWidth() >= view.getMeasuredWidth());
        }
        // Changes header 1 to 20 homes; the list row shows it once saved.
        header("1", "20");
        waitFor(() -> ((MultiCabeceras) headers().getItemAtPosition(0)).getVivienda() == 20);

        shadowOf(headers()).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCabeceraDelete).performClick();
        waitFor(() -> headers().getCount() == 2);
        // Deleting the second row removes header 2, so the new header 3 moves up to position 1.
        assertEquals(3, ((MultiCabeceras) headers().getItemAtPosition(1)).getCabecera());
        // The edited header 1 with 20 homes and the new header 3 with 8 both remain.
        assertEquals(2, count("SELECT * FROM OB_CABECERAS WHERE VIVIENDA IN (20, 8)"));
    }

    @Test
    public void headerFormIsCheckedAndAnExistingHeaderRefused() throws Exception {
        open();
        activity.findViewById(R.id.btnAddCabecera).performClick();
        // Empty and zero homes are each refused at once with their own toast; header then fills
        // the latest dialog again.
        header("3", "");
        assertEquals("Faltan campos por rellenar", ShadowToast.getTextOfLatestToast());
        header("3", "0");
        assertEquals("Introduce un valor diferente a 0", ShadowToast.getTextOfLatestToast());
        header("2", "5");
        waitFor(() -> "La cabecera ya existe.".equals(ShadowToast.getTextOfLatestToast()));
        // Header 2 keeps its 12 homes; the 5 was not written.
        assertEquals(12, value("SELECT VIVIENDA FROM OB_CABECERAS WHERE CABECERA = 2"));
    }
}
