/*
 * Drives the hours screen for order P1001 through its new-entry dialog and checks what reaches the
 * tables: a valid entry is stored with type NORMAL, an empty amount gets a field error, and
 * entries are refused when no hour types exist or when the day would pass ten hours. newEntry
 * holds the shared steps, so each test only picks the amount and date and then checks the toast or
 * the tables.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ControlHorasActivityTest extends StubbedBackend {

    private ControlHorasActivity activity;

    // Opens the hours of P1001 (8 h on 2026/12/01) and sends a new entry: the date given, or 2026/01/15 from the picker
    private Dialog newEntry(String cantidad, String fecha) throws Exception {
        // Puts a value into the static AppController.types before the activity starts.
        AppController.types.add("INSTALACION");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlHorasActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("codemp", "01");
        activity = Robolectric.buildActivity(ControlHorasActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listaHoras);
        // Waits until the hours are listed and the loading dialog is gone, so the later
        // getLatestDialog call returns the new-entry dialog.
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, list.getAdapter().getCount());

        activity.control_horas_nuevaEntradaHoras(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etCantidad)).setText(cantidad);
        if (fecha != null)
            ((EditText) dialog.findViewById(R.id.etFecha)).setText(fecha);
        else {
            dialog.findViewById(R.id.etFecha).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months are zero-based in DatePickerDialog, so 0 is January, which the first test
            // reads back as 2026/01/15.
            picker.updateDate(2026, 0, 15);
            picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        }
        dialog.findViewById(R.id.aceptar).performClick();
        return dialog;
    }

    @Test
    public void newEntryIsStored() throws Exception {
        newEntry("1.5", null);
        waitFor(activity::isFinishing);
        assertEquals(1.5, value("SELECT CANTIDAD FROM OB_HORAS WHERE FECHA = '2026/01/15'"));
        assertEquals("NORMAL", value("SELECT TIPO FROM OB_HORAS WHERE FECHA = '2026/01/15'"));
    }

    @Test
    public void emptyQuantityIsAskedFor() throws Exception {
        Dialog dialog = newEntry("", "2026/12/02");
        assertEquals("Indicar cantidad", ((EditText) dialog.findViewById(R.id.etCantidad)).getError().toString());
    }

    @Test
    public void anEntryWithoutHourTypesIsNotSent() throws Exception {
        sql("DELETE FROM TIPOS_HORA"); // none to choose from
        newEntry("2", "2026/12/02");
        waitFor(() -> "No se han cargado los tipos de hora. Vuelve a intentarlo.".equals(ShadowToast.getTextOfLatestToast()));
        // Two rows means only the two seeded hours; nothing new was inserted.
        assertEquals(2, count("SELECT * FROM OB_HORAS"));
    }

    @Test
    public void moreThanTenHoursADayAreRefused() throws Exception {
        // The 8 hours already there plus 3 make 11, over the ten-hour daily limit.
        newEntry("3", "2026/12/01");
        waitFor(() -> "Solo puedes añadir 10 horas por día.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count("SELECT * FROM OB_HORAS"));
    }
}
