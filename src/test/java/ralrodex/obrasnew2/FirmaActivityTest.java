/*
 * Checks the signature screen: sending with no strokes or after clearing is refused with a toast,
 * and a finished stroke is sent, stored in OB_FIRMAS and the screen closes.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FirmaActivityTest extends StubbedBackend {

    /**
     * Sends one touch event with down and event time both set to now, so a call stands for one
     * point of a stroke.
     */
    private static void stroke(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aDrawnSignatureIsSentAndAClearedOneRefused() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmaActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("codemp", "01");
        FirmaActivity activity = Robolectric.buildActivity(FirmaActivity.class, intent).setup().get();
        View firma = activity.findViewById(R.id.firmaView);

        activity.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Falta la firma del cliente.", ShadowToast.getTextOfLatestToast());
        // A down and a move without an up, then cleared, must leave nothing to send.
        stroke(firma, MotionEvent.ACTION_DOWN, 10, 10);
        stroke(firma, MotionEvent.ACTION_MOVE, 60, 40);
        activity.findViewById(R.id.btnBorrar).performClick();
        activity.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Falta la firma del cliente.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        stroke(firma, MotionEvent.ACTION_DOWN, 10, 10);
        stroke(firma, MotionEvent.ACTION_MOVE, 60, 40);
        // This time the stroke ends with an up event and is not cleared.
        stroke(firma, MotionEvent.ACTION_UP, 60, 40);
        activity.findViewById(R.id.btnEnviar).performClick();
        waitFor(activity::isFinishing);
        // LENGTH(FIRMA) > 0 checks that actual signature data was stored, not an empty row.
        assertEquals(1, count("SELECT * FROM OB_FIRMAS WHERE NUMERO_PEDIDO = 'P1001' AND LENGTH(FIRMA) > 0"));
    }
}
