package ralrodex.obrasnew2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FirmaActivity extends AppCompatActivity {

    private String projectId, codemp;
    private FirmaView firmaView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        toolbar.setTitle(getResources().getString(R.string.signature));
        toolbar.setSubtitle(projectId);

        firmaView = (FirmaView) findViewById(R.id.firmaView);
        findViewById(R.id.btnBorrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firmaView.clear();
            }
        });
        findViewById(R.id.btnEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFirma();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void sendFirma() {
        if (firmaView.isEmpty()) {
            Toast.makeText(this, "Falta la firma del cliente.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        firmaView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        final String firma = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title),
                getResources().getString(R.string.saving_data), true);
        StringRequest request = new StringRequest(Request.Method.POST, AppController.urlBase, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    if (new JSONObject(response.substring(2)).optInt("success", 0) == 1) {
                        Toast.makeText(getApplicationContext(), "Firma enviada correctamente.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Se ha producido un error al enviar la firma. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al enviar la firma. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ope", "UPLOAD_FIRMA");
                params.put("user", AppController.user);
                params.put("passwd", AppController.password);
                params.put("imei", AppController.imei);
                params.put("codemp", codemp);
                params.put("numero_pedido", projectId);
                params.put("firma", firma);
                return params;
            }
        };
        AppController.getRequestQueue(this).add(request);
    }

    // Zona en la que firma el cliente con el dedo
    public static class FirmaView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        public FirmaView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            return true;
        }

        public void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        public boolean isEmpty() {
            return empty;
        }

        public Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
