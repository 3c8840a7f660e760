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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FotosActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_VIEWER = 3;

    private ListView listFotos;
    private String projectId, codemp;
    private FileUtils fileUtils;
    private File photoFile;
    private ProgressDialog progressDialog;
    private final List<String> fotos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        toolbar.setTitle(getResources().getString(R.string.photos));
        toolbar.setSubtitle(projectId);
        fileUtils = new FileUtils(getApplicationContext());

        listFotos = (ListView) findViewById(R.id.listFotos);
        listFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Foto del servidor: el visor solo la muestra
                Uri foto = Uri.parse(AppController.urlBase).buildUpon().encodedPath("/tmp/fotos_obra/" + fotos.get(position)).build();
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
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_VIEWER) {
            uploadPhoto(data.getIntExtra("angle", 0));
            return;
        }
        if (requestCode == REQUEST_GALLERY) {
            try {
                photoFile = fileUtils.createImageFile();
                fileUtils.copy(data.getData(), photoFile);
            } catch (IOException e) {
                Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
                return;
            }
        }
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
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showProgressDialog(R.string.download_photos);
        String url = AppController.urlBase + "?ope=GET_FOTOS&user=" + AppController.user + "&passwd=" + AppController.password
                + "&imei=" + AppController.imei + "&codemp=" + codemp + "&numero_pedido=" + projectId;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response.substring(2));
                    if (json.optInt("success", 0) == 1) {
                        JSONArray array = json.getJSONArray("fotos");
                        fotos.clear();
                        for (int i = 0; i < array.length(); i++) {
                            fotos.add(array.getJSONObject(i).optString("nombre"));
                        }
                        listFotos.setAdapter(new ArrayAdapter<>(FotosActivity.this, android.R.layout.simple_list_item_1, fotos));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener las fotos. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener las fotos. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getRequestQueue(this).add(request);
    }

    // Gira la foto el ángulo que devuelve el visor y la sube al proyecto
    private void uploadPhoto(int angle) {
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        if (bitmap == null) {
            Toast.makeText(this, "Ha ocurrido un problema con la foto", Toast.LENGTH_LONG).show();
            return;
        }
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        final String foto = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        showProgressDialog(R.string.saving_data);
        StringRequest request = new StringRequest(Request.Method.POST, AppController.urlBase, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    if (new JSONObject(response.substring(2)).optInt("success", 0) == 1) {
                        Toast.makeText(getApplicationContext(), "Foto subida correctamente.", Toast.LENGTH_SHORT).show();
                        getPhotos();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Se ha producido un error al subir la foto. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al subir la foto. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ope", "UPLOAD_FOTO");
                params.put("user", AppController.user);
                params.put("passwd", AppController.password);
                params.put("imei", AppController.imei);
                params.put("codemp", codemp);
                params.put("numero_pedido", projectId);
                params.put("foto", foto);
                return params;
            }
        };
        AppController.getRequestQueue(this).add(request);
    }
}
