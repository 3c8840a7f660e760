/*
 * Captures a customer's signature drawn with a finger and uploads it to the project named by the
 * numero_pedido and codemp intent extras. The nested FirmaView records touch movement into one
 * Path and draws it. The erase button resets that path, and the send button calls sendFirma, which
 * refuses an empty signature or a missing network. sendFirma then renders the path onto a white
 * bitmap, encodes it as PNG in Base64 and posts it as UPLOAD_FIRMA. The screen closes only after
 * the server confirms success.
 */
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

import com.android.volley.Response;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;

public class FirmaActivity extends AppCompatActivity {

    /**
     * Both come from the launching intent and identify the project; they are null if the extras
     * are absent.
     */
    private String projectId, codemp;
    private FirmaView firmaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        toolbar.setSubtitle(projectId);

        firmaView = findViewById(R.id.firmaView);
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
        // isEmpty stays true until a move follows a touch-down, so a single tap does not count as
        // a signature.
        if (firmaView.isEmpty()) {
            Toast.makeText(this, "Falta la firma del cliente.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored; the bitmap has the view's current
        // size.
        firmaView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        VolleyTasks tasks = new VolleyTasks();
        Map<String, String> params = tasks.params("UPLOAD_FIRMA", codemp, projectId);
        // NO_WRAP keeps the Base64 on one line so it travels as a single form value.
        params.put("firma", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));

        ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title),
                getResources().getString(R.string.saving_data), true);
        // On failure VolleyTasks shows a toast and the screen stays open, so the user can send
        // again.
        tasks.send(this, params, progressDialog, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Toast.makeText(getApplicationContext(), "Firma enviada correctamente.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    // Zona en la que firma el cliente con el dedo
    public static class FirmaView extends View {

        /**
         * Holds every stroke drawn since the last clear; each touch-down starts a new sub-path.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Guards sendFirma against posting a blank image.
         */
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
            // Every action other than down, including up and cancel, extends the line to the
            // pointer position.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the moves after
            // ACTION_DOWN.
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
            // Must be called after layout, since createBitmap throws when the width or height is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Fills white first because a new ARGB_8888 bitmap starts transparent.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
