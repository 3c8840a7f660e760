/*
 * Shows one photo full screen from the "uri" extra through Fresco and lets the user preview
 * quarter-turn rotations, then send the chosen angle back to the caller. onCreate reads the intent
 * flags; when the photo is not marked as loaded, it decodes the bitmap once just to read its size,
 * then builds a screen-sized request and attaches it to the view. Each rotate tap advances
 * previewAngle and swaps in a new controller. The update button copies previewAngle into angle and
 * returns it with RESULT_OK, while the close handler returns RESULT_CANCELED.
 */
package ralrodex.obrasnew2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ImageViewerOptionsActivity extends AppCompatActivity {

    private SimpleDraweeView simpleDraweeView;
    private ImageRequest imageRequest;
    private ImagePipeline imagePipeline;
    private ProgressBar progressbar;
    private Uri uri;
    private FloatingActionButton btnRotate;
    private FloatingActionButton btnUpdate;
    private FloatingActionButton btnDelete;
    /**
     * Current preview rotation in degrees, cycling 0, 90, 180 and 270 through rotateImage.
     */
    private int previewAngle = 0;
    private int angle = 0;
    private boolean isVerticalPhoto = true;
    private int height = 0;
    private int width = 0;
    private Bitmap lastBitmap = null;
    private boolean photoTakeRecently = false;
    private boolean loadedPhoto = false;
    private boolean fromGallery = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_fotos_pantalla_completa);
        this.getSupportActionBar().hide();
        imagePipeline = Fresco.getImagePipeline();
        simpleDraweeView = findViewById(R.id.imageViewPantallaCompleta);
        progressbar=findViewById(R.id.progressbar);
        loadedPhoto = getIntent().getBooleanExtra("loaded", false);
        fromGallery = getIntent().getBooleanExtra("fromGallery", false);
        // A photo marked as loaded keeps the spinner for about two seconds; otherwise it is hidden
        // at once.
        if(loadedPhoto){
            hideProgressbar();
        }
        else progressbar.setVisibility(View.GONE);



        // The caller must pass a "uri" string extra; the same Uri feeds the bitmap read, the cache
        // eviction and every image request.
        uri = Uri.parse(getIntent().getStringExtra("uri"));
        if (!loadedPhoto) {
            photoTakeRecently = getIntent().getBooleanExtra("recently", false);

            try {
                // The full bitmap is decoded only to measure it; on failure a toast is shown,
                // lastBitmap stays null and height and width stay 0.
                lastBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            } catch(Exception e){
                Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
            }
            if (lastBitmap != null) {
                height = lastBitmap.getHeight();
                width = lastBitmap.getWidth();
                // Only a landscape photo flagged as recently taken is marked non-vertical, e.g.
                // 4000x3000 with "recently" true; previewAngle stays 0 either way.
                if(width > height){
                    if(photoTakeRecently) {
                        isVerticalPhoto = false;
                        previewAngle = 0;
                    }

                }
            }

        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .setRotationOptions(RotationOptions.forceRotation(previewAngle)) // to control rotation
                .setResizeOptions(new ResizeOptions(size.x, size.y)) // to resize the image
                .build();

        PipelineDraweeController controller =
                (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setTapToRetryEnabled(true)
                        .setOldController(simpleDraweeView.getController())
                        .setImageRequest(imageRequest)
                        .build();

        // Drops any cached copy for this uri so the request fetches the file again instead of
        // showing a stale image.
        imagePipeline.evictFromDiskCache(uri);
        imagePipeline.evictFromMemoryCache(uri);
        imagePipeline.evictFromCache(uri);

        simpleDraweeView.setController(controller);



        btnRotate = findViewById(R.id.rotate);
        btnUpdate = findViewById(R.id.btnUpdate);
        btnDelete = findViewById(R.id.delete);


        // When "loaded" is true the "recently" extra is never read, so photoTakeRecently stays
        // false and both rotate and update are hidden.
        if(photoTakeRecently == false) {
            btnRotate.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
        }
        // Must run after the three findViewById calls because the listeners are set on those
        // views.
        setButtons();

    }

    /**
     * Sleeps on a worker thread so the UI is not blocked, then posts the hide to the UI thread,
     * where views must be changed; an interruption only cuts the wait short.
     */
    private void hideProgressbar() {
        new Thread(){
            public void run(){
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ImageViewerOptionsActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        progressbar.setVisibility(View.GONE);
                    }
                });
            }
        }.start();

    }

    // Boton para volver
    public void fotos_cerrar_foto(View view){
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored, so the screen closes only through the close or update handlers
        // and the caller always gets an explicit result.
        return;
    }

    private void setButtons(){
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // angle must be set before it is put in the result intent below.
                setNewPhotoOrientationValue();
                Intent intent = new Intent();
                // The caller receives one of 0, 90, 180 or 270 under "angle".
                intent.putExtra("angle", angle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    private void setNewPhotoOrientationValue() {
        // El giro elegido vale igual para una foto vertical que para una apaisada
        angle = previewAngle;
    }

    private void rotateImage() {
        // Steps 0 to 90 to 180 to 270 and back to 0 on the fourth tap.
        previewAngle += 90;

        //set rotation to a value within 360 range
        if (previewAngle >= 360) previewAngle = 0;

        //fetch new image
        imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setRotationOptions(RotationOptions.forceRotation(previewAngle))
                .build();
        //set the controller
        PipelineDraweeController controller =
                (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .build();
        simpleDraweeView.setController(controller);
    }
}
