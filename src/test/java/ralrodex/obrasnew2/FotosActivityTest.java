/*
 * Follows photos of P1001 from capture to upload. The camera path checks that the capture intent
 * writes to a FileProvider URI, that a successful result opens ImageViewerOptionsActivity on that
 * file, and that one turn comes back as angle 90. The gallery path picks a real JPEG, turns it in
 * the viewer, hands the viewer's result back to the photos screen, and expects one listed photo,
 * one OB_FOTOS row and a server URL that serves bytes.
 */
package ralrodex.obrasnew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class FotosActivityTest extends StubbedBackend {

    private FotosActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FotosActivity.class)
                .putExtra("numero_pedido", "P1001").putExtra("codemp", "01");
        return Robolectric.buildActivity(FotosActivity.class, intent).setup().get();
    }

    @Test
    public void theCameraWritesIntoAFileThatTheViewerThenOpens() throws Exception {
        FotosActivity fotos = open();
        fotos.findViewById(R.id.btnCamara).performClick();
        // getNextStartedActivityForResult takes the intent off the queue, so the next call sees
        // the viewer's launch.
        Intent camera = shadowOf(fotos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority must match the app's FileProvider so the camera app may write to the URI.
        assertEquals("ralrodex.obrasnew2.fileprovider", output.getAuthority());

        // The camera reply carries no data; the photo is already in the output file.
        shadowOf(fotos).receiveResult(camera, Activity.RESULT_OK, null);
        Intent toViewer = shadowOf(fotos).getNextStartedActivityForResult().intent;
        assertEquals(ImageViewerOptionsActivity.class.getName(), toViewer.getComponent().getClassName());
        assertTrue(toViewer.getBooleanExtra("recently", false));
        // Comparing the last segment checks that the viewer gets the same file as the camera
        // output.
        assertEquals(output.getLastPathSegment(), Uri.parse(toViewer.getStringExtra("uri")).getLastPathSegment());

        // the camera's photo is landscape: turned once in the viewer, it comes back with its angle
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.parse(toViewer.getStringExtra("uri")), 40, 30);
        // Robolectric decodes no real pixels, so the hints set just before give the decoder a 40
        // by 30 size for that URI.
        ImageViewerOptionsActivity viewer = Robolectric.buildActivity(ImageViewerOptionsActivity.class, toViewer).setup().get();
        viewer.findViewById(R.id.rotate).performClick();
        viewer.findViewById(R.id.btnUpdate).performClick();
        assertEquals(90, shadowOf(viewer).getResultIntent().getIntExtra("angle", -1));
    }

    @Test
    public void aPickedPhotoIsRotatedInTheViewerUploadedAndListed() throws Exception {
        FotosActivity fotos = open();
        ListView list = fotos.findViewById(R.id.listFotos);
        waitFor(() -> list.getAdapter() != null);
        // The list starts empty, so the later count of 1 is the uploaded photo.
        assertEquals(0, list.getAdapter().getCount());

        File picked = File.createTempFile("galeria", ".jpg");
        // A 30 by 40 RGB image written as a real JPEG, so the pipeline has actual bytes to read.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        fotos.findViewById(R.id.btnGaleria).performClick();
        Intent gallery = shadowOf(fotos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(fotos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent toViewer = shadowOf(fotos).getNextStartedActivityForResult().intent;
        assertTrue(toViewer.getBooleanExtra("fromGallery", false));
        ImageViewerOptionsActivity viewer = Robolectric.buildActivity(ImageViewerOptionsActivity.class, toViewer).setup().get();
        // the app's image pipeline reads the photo without Fresco's native library (drawing it needs native graphics)
        DataSource<?> read = Fresco.getImagePipeline().fetchEncodedImage(ImageRequest.fromUri(toViewer.getStringExtra("uri")), null);
        // The viewer is driven only after the photo has been read.
        waitFor(read::hasResult);
        viewer.findViewById(R.id.rotate).performClick();
        viewer.findViewById(R.id.btnUpdate).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(90, shadowOf(viewer).getResultIntent().getIntExtra("angle", -1));

        // The viewer's result intent, carrying its angle, is handed back to the photos screen as
        // if the viewer had returned.
        shadowOf(fotos).receiveResult(toViewer, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, count("SELECT * FROM OB_FOTOS WHERE NUMERO_PEDIDO = 'P1001'"));

        // Tapping the listed photo starts an activity flagged as loaded, with the server URI of
        // the upload.
        shadowOf(list).performItemClick(0);
        Intent fromServer = shadowOf(fotos).getNextStartedActivity();
        assertTrue(fromServer.getBooleanExtra("loaded", false));
        try (InputStream in = new URL(fromServer.getStringExtra("uri")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }
}
