/*
 * Shows the logged-in user's absences as a plain text list, downloaded once when the screen opens.
 * onCreate puts the user in the toolbar subtitle and calls getAusencias, which posts GET_AUSENCIAS
 * through VolleyTasks and fills the list in the success callback. VolleyTasks closes the progress
 * dialog when any reply or error arrives.
 */
package ralrodex.obrasnew2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ralrodex.obrasnew2.Tasks.VolleyTasks;

public class AusenciasActivity extends AppCompatActivity {

    private ListView listAusencias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ausencias);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setSubtitle(AppController.user);
        listAusencias = findViewById(R.id.listAusencias);
        getAusencias();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow just closes this screen, returning to whatever opened it.
        finish();
        return true;
    }

    private void getAusencias() {
        // Without a network the screen closes at once, since it has nothing to show offline.
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_title),
                getResources().getString(R.string.download_absences), true);
        VolleyTasks tasks = new VolleyTasks();
        tasks.send(this, tasks.params("GET_AUSENCIAS"), progressDialog, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A missing or non-array ausencias key gives null, which the loop condition turns
                // into an empty list.
                JSONArray array = json.optJSONArray("ausencias");
                List<String> ausencias = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Each row reads "motivo: desde - hasta"; for motivo X with dates A and B it
                    // becomes "X: A - B", and a missing key prints as an empty string.
                    JSONObject ausencia = array.optJSONObject(i);
                    ausencias.add(ausencia.optString("motivo") + ": " + ausencia.optString("fecha_desde")
                            + " - " + ausencia.optString("fecha_hasta"));
                }
                listAusencias.setAdapter(new ArrayAdapter<>(AusenciasActivity.this, android.R.layout.simple_list_item_1, ausencias));
            }
        });
    }
}
