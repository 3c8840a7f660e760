/*
 * Lists a project's photos from the server and lets the user add new ones from the camera or the
 * gallery. Both sources end in a local JPEG held in photoFile, which opens in
 * ImageViewerOptionsActivity. When that viewer returns OK with an angle, uploadPhoto rotates the
 * file, compresses it, posts it as UPLOAD_FOTO and reloads the list. The list comes from GET_FOTOS
 * and holds file names; tapping one opens the server copy in the same viewer without asking for a
 * result. photoFile and progressDialog are shared across these steps, so a new capture replaces
 * the pending file.
 */
package ralrodex.obrasnew2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;

public class FotosActivity extends AppCompatActivity {

    /**
     * These request codes tell apart the three results handled in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_VIEWER = 3;

    private ListView listFotos;
    private String projectId, codemp;
    private FileUtils fileUtils;
    /**
     * Local file of the photo being added: set before the camera starts or when a gallery image is
     * copied, and read again when the viewer returns.
     */
    private File photoFile;
    private ProgressDialog progressDialog;
    /**
     * Backs the list adapter and maps a tapped position to its server file name.
     */
    private final List<String> fotos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        toolbar.setSubtitle(projectId);
        fileUtils = new FileUtils(getApplicationContext());

        listFotos = findViewById(R.id.listFotos);
        listFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Foto del servidor: el visor solo la muestra
                Uri foto = Uri.parse(AppController.urlBase).buildUpon().encodedPath("/tmp/fotos_obra/" + fotos.get(position)).build();
                // The uri keeps the scheme and host of urlBase but replaces its path with
                // /tmp/fotos_obra/ plus the name; no result is requested, so nothing is uploaded
                // when this viewer returns.
                Intent intent = new Intent(FotosActivity.this, ImageViewerOptionsActivity.class);
                intent.putExtra("uri", foto.toString());
                intent.putExtra("loaded", true);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnCamara).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.btnGaleria).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery result is copied into a new app file in onActivityResult before it
                // reaches the viewer.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
            }
        });
        getPhotos();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void takePhoto() {
        try {
            photoFile = fileUtils.createImageFile();
        } catch (IOException e) {
            Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws unless the authority, package name plus .fileprovider, names a
        // FileProvider that covers this file's folder.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        // Gives the camera app write access to that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or viewer leaves photoFile pending; after a cancelled
        // camera, the empty temp file made by createTempFile stays on disk.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The viewer returns the chosen rotation; it is 0 when the extra is missing.
        if (requestCode == REQUEST_VIEWER) {
            uploadPhoto(data.getIntExtra("angle", 0));
            return;
        }
        // Camera results skip this block because the photo is already in photoFile.
        if (requestCode == REQUEST_GALLERY) {
            try {
                photoFile = fileUtils.createImageFile();
                fileUtils.copy(data.getData(), photoFile);
            } catch (IOException e) {
                Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Camera and gallery results both reach here; recently and fromGallery tell the viewer how
        // the file arrived.
        Intent intent = new Intent(this, ImageViewerOptionsActivity.class);
        intent.putExtra("uri", Uri.fromFile(photoFile).toString());
        intent.putExtra("recently", true);
        intent.putExtra("fromGallery", requestCode == REQUEST_GALLERY);
        startActivityForResult(intent, REQUEST_VIEWER);
    }

    private void showProgressDialog(int message) {
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title),
                getResources().getString(message), true);
    }

    private void getPhotos() {
        // Offline, the screen closes, since the list cannot load.
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showProgressDialog(R.string.download_photos);
        VolleyTasks tasks = new VolleyTasks();
        tasks.send(this, tasks.params("GET_FOTOS", codemp, projectId), progressDialog, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                JSONArray array = json.optJSONArray("fotos");
                // The list is cleared only on success, so a failed reload keeps the old names, and
                // a reload after an upload rebuilds the list without duplicates.
                fotos.clear();
                for (int i = 0; array != null && i < array.length(); i++) {
                    fotos.add(array.optJSONObject(i).optString("nombre"));
                }
                listFotos.setAdapter(new ArrayAdapter<>(FotosActivity.this, android.R.layout.simple_list_item_1, fotos));
            }
        });
    }

    // Gira la foto el ángulo que devuelve el visor y la sube al proyecto
    private void uploadPhoto(int angle) {
        // Decodes the full-size file; null means the file is missing or is not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        if (bitmap == null) {
            Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
            return;
        }
        // Rotation makes a new bitmap: 90 on a 4000x3000 photo yields 3000x4000, with filtering
        // smoothing the result.
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80, sent as the foto form value in Base64 without line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        VolleyTasks tasks = new VolleyTasks();
        Map<String, String> params = tasks.params("UPLOAD_FOTO", codemp, projectId);
        params.put("foto", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));

        showProgressDialog(R.string.saving_data);
        tasks.send(this, params, progressDialog, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Toast.makeText(getApplicationContext(), "Foto subida correctamente.", Toast.LENGTH_SHORT).show();
                // Reloads so the new photo's name appears in the list.
                getPhotos();
            }
        });
    }
}
