package ralrodex.obrasnew2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AusenciasActivity extends AppCompatActivity {

    private ListView listAusencias;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ausencias);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setTitle(getResources().getString(R.string.absences));
        toolbar.setSubtitle(AppController.user);
        listAusencias = (ListView) findViewById(R.id.listAusencias);
        getAusencias();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void getAusencias() {
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title),
                getResources().getString(R.string.download_absences), true);

        String url = AppController.urlBase + "?ope=GET_AUSENCIAS&user=" + AppController.user
                + "&passwd=" + AppController.password + "&imei=" + AppController.imei;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response.substring(2));
                    if (json.optInt("success", 0) == 1) {
                        JSONArray array = json.getJSONArray("ausencias");
                        List<String> ausencias = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject ausencia = array.getJSONObject(i);
                            ausencias.add(ausencia.optString("motivo") + ": " + ausencia.optString("fecha_desde")
                                    + " - " + ausencia.optString("fecha_hasta"));
                        }
                        listAusencias.setAdapter(new ArrayAdapter<>(AusenciasActivity.this,
                                android.R.layout.simple_list_item_1, ausencias));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener las ausencias. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener las ausencias. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        AppController.getRequestQueue(this).add(request);
    }
}
