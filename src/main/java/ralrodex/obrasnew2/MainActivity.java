/*
 * Home screen that lists the logged-in user's projects and opens OptionsActivity for a tapped one.
 * Each time the screen resumes while online, it starts three server calls at once: a version
 * check, the project list fetched with HttpURLConnection, and a types list fetched through Volley.
 * Every reply carries a short status prefix that is cut off before the rest is parsed as JSON. The
 * project reply is stored in _json, and initValuesArray then turns each of its keys into a
 * Proyecto and binds the list through the adapter. The downloaded types replace
 * AppController.types. The options menu gives help, logout and absences.
 */
package ralrodex.obrasnew2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;
import ralrodex.obrasnew2.adapters.ListViewProyectosAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Rebuilt on every load; its indexes match the adapter rows, so onItemClick can read the
     * tapped project by position.
     */
    private ArrayList<Proyecto> ListaProyectos;
    private ListView ListViewProyectos;
    /**
     * Holds the last project reply, written by queryProyectos and read only by initValuesArray.
     */
    private JSONObject _json = new JSONObject();
    /**
     * Created lazily and reused by showProgressDialog and dismissProgressDialog for the types
     * download.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.getSupportActionBar().setTitle("Norteval - " + AppController.user );
        ListViewProyectos = findViewById(R.id.listaProyectos);

        // Establecemos el espacio entre divisores
        ListViewProyectos.setDividerHeight(5);

    }

    @Override
    public void onResume(){
        super.onResume();

        // Set again on every resume so the title follows AppController.user after a logout and new
        // login.
        this.getSupportActionBar().setTitle("Norteval - " + AppController.user);

        // When offline nothing is refreshed and the list keeps whatever it showed before.
        if (AppController.isInternetConnected(getApplicationContext())){
            // The constructor itself starts the version query; the object is not kept.
            new checkAppVersion(this);
            new queryProyectos().execute();

            downloadTypes();

        }
    }

    private void initValuesArray()
    {
        // For an empty reply object names() is null, so nombres.length() throws after the list was
        // already created and the empty list is still bound below.
        JSONArray nombres = _json.names();
        try {

            ListaProyectos = new ArrayList<Proyecto>();

            for(int i=0; i< nombres.length(); i++)
            {
                String name = nombres.getString(i);
                JSONObject jsonObject = _json.getJSONObject(name);
                // optString yields an empty string for missing keys, so an incomplete project
                // never aborts the loop.
                String comercial = jsonObject.optString("nombre_cliente");
                String numero_pedido = jsonObject.optString("numero_pedido");
                String tipo = jsonObject.optString("tipo");
                String dom = jsonObject.optString("domicilio");
                String codemp = jsonObject.optString("codemp");
                String tipo_instalacion = jsonObject.optString("tipo_instalacion");
                String div_tipo_inst = jsonObject.optString("div_tipo_inst");
                String div_estado = jsonObject.optString("div_estado");
                String div_num_pedido = jsonObject.optString("div_numero_pedido");
                String div_color = jsonObject.optString("div_color");
                String rsocial = jsonObject.optString("rsocial_cliente");
                Proyecto lproyecto = new Proyecto(numero_pedido, tipo, comercial, dom, codemp, tipo_instalacion, div_tipo_inst, div_estado, div_num_pedido, div_color, rsocial);

                ListaProyectos.add(lproyecto);
            }
        }
        catch(Exception ignore){
            // Sin proyectos, names() es null
            Toast.makeText(this, nombres == null ? "No hay avisos pendientes" : "Ha fallado la descarga de datos.", Toast.LENGTH_LONG).show();
        }

        // A fresh adapter replaces the old one on each load instead of updating it in place.
        ListViewProyectosAdapter adapterProyectos = new ListViewProyectosAdapter(this, ListaProyectos);
        ListViewProyectos.setAdapter(adapterProyectos);

        ListViewProyectos.setOnItemClickListener(this);

        adapterProyectos.notifyDataSetChanged();

    }

    //CREACIÓN DEL MENÚ ACTIVITY _MAIN
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflar el menú de las opciones

        getMenuInflater().inflate(R.menu.menu, menu);
        // Relies on the menu resource having at least four items; the fourth shows the app
        // version.
        MenuItem itemver = menu.getItem(3);
        itemver.setTitle("Versión "+AppController.version);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_help:
                String manualUrl = "http://manuales.example/docu/manuales/manualobras.htm";
                Uri viewUrl = Uri.parse(manualUrl);
                // Opens the help manual in whatever app handles a web link.
                startActivity(new Intent(Intent.ACTION_VIEW, viewUrl));
                break;
            case R.id.action_logout:
                // Saved login data is cleared first, so LoginActivity will not log in again
                // automatically.
                AppController.logout(getApplicationContext());
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.ausencias:
                startActivity(new Intent(this, AusenciasActivity.class));
                break;
        }
        // Every item, handled or not, still goes through the default handling.
        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
        // SINGLE_TOP reuses an OptionsActivity already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All extras come from the Proyecto at the tapped position in ListaProyectos.
        intent.putExtra("codemp", ListaProyectos.get(position).codemp);
        intent.putExtra("numeropedido",ListaProyectos.get(position).numero_pedido);
        intent.putExtra("tipo", ListaProyectos.get(position).tipo_instalacion);
        intent.putExtra("tipo_inst", ListaProyectos.get(position).tipo_inst);
        intent.putExtra("div_tipo_inst", ListaProyectos.get(position).tipo_instalacion);
        intent.putExtra("div_numero_pedido", ListaProyectos.get(position).getDiv_num_pedido());
        intent.putExtra("div_estado", ListaProyectos.get(position).getDiv_estado());
        intent.putExtra("rsocial", ListaProyectos.get(position).getRsocial());



        startActivity(intent);
    }


    /**
     * Posts the "GET_TYPES" parameters through the shared Volley queue with the progress dialog
     * showing; on a parse or network failure it shows a toast and opens LoginActivity without
     * finishing this screen.
     */
    private void downloadTypes() {
        showProgressDialog();
        String url = AppController.urlBase;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("",response);
                try {
                    // Drops the two-character status code, e.g. "00{"types":["A","B"]}" leaves a
                    // JSON object whose types are A and B.
                    response = response.substring(2, response.length());
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("types");
                    // Cleared only after the "types" array parsed, so a bad reply leaves the
                    // previous types in place, and refilling after clear avoids duplicates across
                    // resumes.
                    AppController.types.clear();
                    for (int i = 0; i< jsonArray.length(); i++){
                        AppController.types.add(jsonArray.get(i).toString());
                    }

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Ha fallado la descarga de datos.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                // Reached after both a good and a bad reply, so the dialog never stays up on this
                // path.
                dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                Toast.makeText(MainActivity.this, "Ha fallado la descarga de datos.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new VolleyTasks().params("GET_TYPES");
            }
        };

        // Access the RequestQueue through your singleton class.
        AppController.getRequestQueue(this).add(stringRequest);
    }

    private void showProgressDialog() {
        // The dialog is built once, and is shown only if not already visible, so repeated calls
        // never stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Proceso en curso");
            progressDialog.setMessage("Descargando datos...");
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Any exception from dismissing is swallowed.
                progressDialog.dismiss();
            }
        } catch(Exception ignore){}
    }

    /**
     * Asks the server for the current app version and offers an update when it differs from
     * AppController.version.
     */
    private class checkAppVersion{

        private String appVersion;
        private Context context;

        public checkAppVersion(Context context) {
            this.context = context;
            new QueryVersionTask().execute();
        }

        private void dialogActualizarApp(final String url) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Norteval");
            // The dialog is cancelable, so the user may dismiss it and keep working with the old
            // version.
            builder.setMessage("Versión de la app no actualizada, por favor actualize.")
                    .setCancelable(true)

                    .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            // Finishes this screen after handing the link to a viewer.
                            finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }

        private class QueryVersionTask extends AsyncTask<URL, Integer, String> {
            private ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(MainActivity.this);
                pDialog.setMessage("Cargando...");
                pDialog.show();
            }

            @Override
            protected String doInBackground(URL... params) {
                String data = "";
                try {
                    String query = "imei=" + Uri.encode(AppController.imei) +
                            "&user=" + Uri.encode(AppController.user) +
                            "&passwd=" + Uri.encode(AppController.password);
                    // The operation name is appended after the credentials.
                    query = query + "&ope=APP_GET_VERSION";

                    data = AppController.executeURL(AppController.urlBase, query);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns an empty string on failure, which makes substring(3) in onPostExecute
                // throw and show the error toast.
                return data;
            }

            // Hemos intentado conectar
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Drops the first three characters before parsing; a reply shorter than that
                    // lands in the catch below.
                    result = result.substring(3);
                    final JSONObject json = new JSONObject(result);
                    final String version = json.optString("VERSION");
                    appVersion = AppController.version;
                    final String url = json.optString("URL");

                    // Any difference counts, not only an older version, and a missing VERSION key
                    // gives an empty string, which also triggers the dialog.
                    if (!appVersion.equalsIgnoreCase(version)) {
                        dialogActualizarApp(url);
                    }

                } catch (Exception e) {
                    Toast.makeText(context, "Error al comprobar versión de la app", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                pDialog.hide();
                pDialog.cancel();
            }

        }

    }

    /**
     * Fetches the project list with a form-encoded POST and parses it on the UI thread in
     * onPostExecute.
     */
    private class queryProyectos extends AsyncTask<URL, Integer, String> {

        private ProgressDialog pDialog = new ProgressDialog(MainActivity.this);
        private Boolean error = false;

        protected void onPreExecute() {
            pDialog.setMessage("Cargando...");
            pDialog.show();
        }

        protected String doInBackground(URL... urls) {
            StringBuilder sb = new StringBuilder();
            try{
                String query = "ope=PROYECTOS_LISTA&imei=" + Uri.encode(AppController.imei);
                query = query + "&user=" + Uri.encode(AppController.user);
                query = query + "&passwd=" + Uri.encode(AppController.password);

                InputStream is = null;

                try {
                    String url = AppController.urlBase;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Both connecting and reading may take up to 35 seconds before failing.
                    conn.setReadTimeout( 35000); /* milliseconds */
                    conn.setConnectTimeout( 35000); /* milliseconds */
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.getOutputStream().write(query.getBytes("UTF-8"));
                    conn.connect(); // Starts the query
                    // Waits for the response status before the body is read.
                    conn.getResponseCode();
                    is = conn.getInputStream();
                    // Lines are joined with a leading space each, so a reply "00{...}" becomes "
                    // 00{...}" and line breaks are lost.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        System.out.println(line);
                        sb.append(" ");
                        sb.append(line);
                    }
                    br.close();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

            } catch(Exception e) {
                // Marks a network failure so onPostExecute leaves the screen after the toast.
                error = true;
                e.printStackTrace();
            }
            return sb.toString();
        }

        protected void onPostExecute(String result) {
            try {
                // Cuts the leading space plus the two-character code added above, e.g. " 00{...}"
                // becomes "{...}"; an empty result throws here and shows the toast.
                result = result.substring(3);
                _json = new JSONObject(result);
                initValuesArray();
            } catch (Exception e) {
                // Any failure, network or parsing, shows the same no-pending toast.
                Toast.makeText(MainActivity.this, "No hay avisos pendientes", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            pDialog.hide();
            pDialog.cancel();
            // After a network error the default back handling runs, leaving this screen.
            if(error) onBackPressed();
        }
    }
}
