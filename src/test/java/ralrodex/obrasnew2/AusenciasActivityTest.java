/*
 * Checks that the absences screen fills its list with two entries, the first reading as the
 * absence type, a colon, then start and end dates.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AusenciasActivityTest extends StubbedBackend {

    @Test
    public void listsTheUsersAbsences() throws Exception {
        AusenciasActivity activity = Robolectric.buildActivity(AusenciasActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listAusencias);
        // The adapter is set only once the reply arrives, so the test waits for it.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Vacaciones: 2026/08/03 - 2026/08/21", list.getAdapter().getItem(0));
    }
}
