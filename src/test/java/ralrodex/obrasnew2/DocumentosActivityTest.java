/*
 * Checks that the documents screen for P1001 lists two attachments and that tapping one starts a
 * view intent for a file the backend serves under tmp/docus_obra, whose text is then read back
 * through that URL. The viewer intent comes asynchronously, hence the wait on the next started
 * activity.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DocumentosActivityTest extends StubbedBackend {

    @Test
    public void listsTheDocumentsAndOpensOneFromTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentosActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("codemp", "01");
        DocumentosActivity activity = Robolectric.buildActivity(DocumentosActivity.class, intent).setup().get();
        assertEquals("Documentos adjuntos", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView list = activity.findViewById(R.id.listDocuments);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Plano de la instalación", ((Document) list.getAdapter().getItem(0)).getDescripcion());

        shadowOf(list).performItemClick(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The file name is built from the codemp 01 and order P1001 extras.
        assertEquals(backend.url() + "tmp/docus_obra/OB_DOCU_01_P1001_1.txt", viewer.getDataString());
        // Opening the URL proves the backend really serves the file, not just that the link is
        // formed.
        try (InputStream in = new URL(viewer.getDataString()).openStream()) {
            assertEquals("Plano: mástil en la cubierta, cabecera en el cuarto de contadores.",
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
