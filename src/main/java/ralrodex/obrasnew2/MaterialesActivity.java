/*
 * Shows and edits the materials of one order, named by the "numero_pedido" and "codemp" intent
 * extras. On creation it posts a GET_MATERIALS request. The reply fills the list view, through a
 * MaterialsAdapter, with free and warehouse materials, and keeps the dispatched materials aside in
 * memory. Picking dispatched materials only marks local changes. Those changes are sent together
 * in one INSERT_MATERIAL_DESPACHADO request, either from the save menu item or from the up button.
 * A free material typed into a form is instead posted at once with INSERT_MATERIAL. Every request
 * goes to AppController.urlBase through AppController's request queue, and all of them share one
 * progress dialog.
 */
package ralrodex.obrasnew2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;
import ralrodex.obrasnew2.adapters.MaterialsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialesActivity extends AppCompatActivity {

    /**
     * Log tag taken from the class name, used for the URL and list-size debug messages.
     */
    private final String TAG = MaterialesActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ListView listMaterials;
    /**
     * Both are read from the intent extras in onCreate and are sent with every request; projectId
     * holds "numero_pedido" and is also shown as the toolbar subtitle.
     */
    private String projectId, codemp;
    /**
     * Filled from the "materials_despachado" array of the GET_MATERIALS reply and used as the pick
     * list of materiales_nuevoMaterial; the picked entries themselves are modified and passed to
     * the adapter.
     */
    private List<Material> materialsDespachados = new ArrayList<>();
    /**
     * Created lazily by showProgressDialog and reused for both downloading and saving, so it is
     * null until the first request starts.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Stays null until a successful GET_MATERIALS reply; every failure path of that load finishes
     * the activity, so the pick dialog and uploadDespachados only run with it set.
     */
    private MaterialsAdapter materialsAdapter;
    /**
     * Set only when dispatched materials are accepted in the pick dialog; it decides whether the
     * save item uploads and whether leaving asks to save. Free materials never set it because
     * insertMaterial posts them immediately.
     */
    private boolean modificaciones = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_materiales);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setTitle(getResources().getString(R.string.materials));
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        toolbar.setSubtitle(projectId);

        listMaterials = findViewById(R.id.listMaterials);

        // The load starts here because every other action relies on the adapter and the dispatched
        // list it builds; on any failure it closes the activity.
        getMaterials();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With unsent picks, asks before leaving. "Sí" starts the upload and leaves finishing to
        // its success dialog, so after a failed upload or with no connection the user stays here.
        // "No" discards the picks by finishing.
        if (modificaciones) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Guardar");
            builder.setMessage("¿Quieres guardar los cambios realizados?");
            builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    uploadDespachados();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            builder.create().show();
        } else {
            finish();
        }

        // Returning true reports the up navigation as handled, so the activity is only closed by
        // the branches above.
        return true;
    }

    /**
     * Click handler that opens a multi-choice dialog over materialsDespachados; rows are built in
     * list order, so a tapped row position is also the index into materialsDespachados.
     */
    public void materiales_nuevoMaterial(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Materiales");
        // Raw list of boxed Integer positions; it records the selection itself instead of asking
        // the ListView for its checked items.
        final List selectedPositions = new ArrayList<>();
        ListView lv = new ListView(this);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // contains and indexOf box i to an Integer, and removal goes through indexOf
                // because remove(i) with an int would drop the element at index i, not the value
                // i. Example: taps on rows 4, 1, 4 give [4], then [4, 1], then indexOf(4) is 0 so
                // [1].
                if (selectedPositions.contains(i)) {
                    selectedPositions.remove(selectedPositions.indexOf(i));
                } else {
                    selectedPositions.add(i);
                }
                Log.e("lista", selectedPositions.toString());
            }
        });

        List<Map<String,String>> items = new ArrayList<>();
        Map<String,String> item;
        Log.d(TAG, String.valueOf(materialsDespachados.size()));
        for (int i = 0; i < materialsDespachados.size(); i++) {
            // Each row reads "codart - descripcion (stock)" with the stock cast to int, which
            // truncates, so 3.7 shows as 3.
            String text = materialsDespachados.get(i).getCodigoArticulo() + " - " + materialsDespachados.get(i).getDescripcion() + " (" + (int)materialsDespachados.get(i).getStock() + ")";
            item = new HashMap<String, String>();
            item.put("map", text);
            items.add(item);
        }

        // select_dialog_multichoice rows, with the "map" key bound to text1, draw a checkbox per
        // row; with CHOICE_MODE_MULTIPLE the checks stay visible while selectedPositions records
        // the same taps.
        lv.setAdapter(new SimpleAdapter(this, items, android.R.layout.select_dialog_multichoice,
                new String[]{"map"}, new int[]{android.R.id.text1}));

        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Captured when the dialog is built, so every accepted material gets the date the dialog
        // was opened, formatted dd/MM/yyyy in the default locale.
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each picked dispatched material is flagged new, retyped ALMACEN, dated and
                // handed to the adapter; nothing reaches the server until uploadDespachados. An
                // empty selection leaves modificaciones unchanged.
                for (int i = 0; i < selectedPositions.size(); i++) {
                    int position = (int) selectedPositions.get(i);
                    materialsDespachados.get(position).setNuevo(true);
                    materialsDespachados.get(position).setTipo("ALMACEN");
                    materialsDespachados.get(position).setFecha(dateFormatter.format(calendar.getTime()));
                    materialsAdapter.addMaterial(materialsDespachados.get(position));
                    modificaciones = true;
                }

                dialog.dismiss();
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setView(lv);
        builder.create().show();
    }

    /**
     * Opens the form for a free material; all four fields are required, and the first empty one in
     * the order code, price, description, quantity gets the error and the focus.
     */
    public void materiales_nuevoMaterialLibre(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.ficha_materiales_dialog_libre);

        final EditText editTextCodigo = dialog.findViewById(R.id.editTextCod);
        final EditText editTextPrecio = dialog.findViewById(R.id.editTextPrecio);
        final EditText editTextDescripcion = dialog.findViewById(R.id.editTextDescr);
        final EditText editTextCantidad = dialog.findViewById(R.id.editTextCanti);

        Button accept = dialog.findViewById(R.id.acceptBtn);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editTextCodigo.getText().toString().isEmpty()) {
                    editTextCodigo.setError("Campo código obligatorio");
                    editTextCodigo.requestFocus();
                    return;
                }

                if (editTextPrecio.getText().toString().isEmpty()) {
                    editTextPrecio.setError("Campo precio obligatorio");
                    editTextPrecio.requestFocus();
                    return;
                }

                if (editTextDescripcion.getText().toString().isEmpty()) {
                    editTextDescripcion.setError("Campo descripción obligatorio");
                    editTextDescripcion.requestFocus();
                    return;
                }

                if (editTextCantidad.getText().toString().isEmpty()) {
                    editTextCantidad.setError("Campo cantidad obligatorio");
                    editTextCantidad.requestFocus();
                    return;
                }

                // Locale.US here, unlike the default locale in the pick dialog, so the date digits
                // come out as ASCII whatever the device language.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                String codigo = editTextCodigo.getText().toString();
                String precio = editTextPrecio.getText().toString();
                String descripcion = editTextDescripcion.getText().toString();
                String cantidad = editTextCantidad.getText().toString();
                String fecha = dateFormatter.format(calendar.getTime());
                // The four values go as plain text. The dialog stays open, and a successful save
                // finishes the whole activity through insertMaterial's confirmation dialog.
                insertMaterial(codigo, descripcion, cantidad, precio, fecha, "LIBRE");
            }
        });

        Button cancel = dialog.findViewById(R.id.cancelbtn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the shared progress dialog. A download value of true selects the materials-download
     * message and false selects the saving message. Title and indeterminate mode are set again on
     * each call because the one instance is reused.
     */
    private void showProgressDialog(boolean download) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getResources().getString(R.string.progress_dialog_title));

        if (!download) {
            progressDialog.setMessage(getResources().getString(R.string.saving_data));
        } else {
            progressDialog.setMessage(getResources().getString(R.string.download_materials));
        }
        progressDialog.show();
    }

    /**
     * Any exception is swallowed, including the NullPointerException when no dialog was ever
     * created, so callers can close it without checking.
     */
    private void closeProgressDialog() {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e){}
    }

    /**
     * Without a connection nothing can be shown, so it warns and finishes instead of queuing a
     * request.
     */
    private void getMaterials() {
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showProgressDialog(true);

        String url = AppController.urlBase;
        Log.d(TAG, "URL GET_MATERIALS ---> " + url);

        // POST request; the operation and the identifiers travel as form parameters from
        // getParams, not in the URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // The first two characters of the reply are dropped before parsing. A reply
                    // shorter than two characters throws StringIndexOutOfBoundsException, which
                    // the catch below handles like bad JSON by finishing.
                    response = response.substring(2, response.length());

                    JSONObject jO = new JSONObject(response);

                    // A missing "success" key and any value other than 1 end the same way, with a
                    // toast and finish; optInt falls back to 0, so a non-numeric value also counts
                    // as failure.
                    if (jO.has("success")) {

                        int success = jO.optInt("success", 0);

                        if (success == 1) {
                            JSONArray materiales_libre = jO.getJSONArray("materials_libre");
                            JSONArray materiales_almacen = jO.getJSONArray("materials_almacen");

                            List<Material> materials = new ArrayList<>();

                            JSONObject element_array;
                            Material material;
                            // The tipo read from the JSON is overwritten at once with the fixed
                            // "LIBRE", so the source array, not the field, decides the type.
                            // Missing numbers default to 0 and a missing fecha to an empty string.
                            for (int i = 0; i < materiales_libre.length(); i++) {
                                element_array = materiales_libre.getJSONObject(i);
                                material = new Material();
                                material.setCodigoArticulo(element_array.optString("codart"));
                                material.setDescripcion(element_array.optString("descripcion"));
                                material.setStock(element_array.optDouble("cantidad", 0d));
                                material.setFecha(element_array.optString("fecha", ""));
                                material.setPrecio(element_array.optDouble("precio", 0d));
                                material.setTipo(element_array.optString("tipo", ""));
                                material.setTipo("LIBRE");
                                material.setNuevo(false);
                                materials.add(material);
                            }

                            // Same mapping for warehouse rows, appended after the free ones, so
                            // the adapter lists all free materials first.
                            for (int i = 0; i < materiales_almacen.length(); i++) {
                                element_array = materiales_almacen.getJSONObject(i);

                                material = new Material();
                                material.setCodigoArticulo(element_array.optString("codart"));
                                material.setDescripcion(element_array.optString("descripcion"));
                                material.setStock(element_array.optDouble("cantidad", 0d));
                                material.setFecha(element_array.optString("fecha", ""));
                                material.setPrecio(element_array.optDouble("precio", 0d));
                                material.setTipo(element_array.optString("tipo", ""));
                                material.setTipo("ALMACEN");
                                material.setNuevo(false);
                                materials.add(material);
                            }

                            // The adapter is attached before the dispatched array is read, so a
                            // missing "materials_despachado" leaves the list filled but still
                            // finishes the activity through the JSONException.
                            materialsAdapter = new MaterialsAdapter(MaterialesActivity.this, materials);
                            listMaterials.setAdapter(materialsAdapter);

                            JSONArray materiales_despachado = jO.getJSONArray("materials_despachado");
                            // Dispatched rows carry only code, description and quantity; date and
                            // type ALMACEN are set when a row is picked in
                            // materiales_nuevoMaterial. Rows are appended, not replaced, and
                            // getMaterials is called only from onCreate.
                            for (int i = 0; i < materiales_despachado.length(); i++) {
                                element_array = materiales_despachado.getJSONObject(i);
                                Material material1 = new Material();
                                material1.setCodigoArticulo(element_array.optString("codart"));
                                material1.setDescripcion(element_array.optString("descripcion"));
                                material1.setStock(element_array.optDouble("cantidad", 0d));
                                material1.setTipo("DESPACHADO");
                                material1.setNuevo(false);
                                materialsDespachados.add(material1);

                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los materiales. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los materiales. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    finish();
                }

                // Reached after success and after the caught exceptions; finish() above does not
                // stop this line, so the dialog is also closed when the activity is leaving.
                closeProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los materiales. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return new VolleyTasks().params("GET_MATERIALS", codemp, projectId);
            }
        };

        // 15 second timeout with up to two retries and Volley's default backoff multiplier; only
        // this download sets its own policy.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000,
                2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getRequestQueue(this).add(strReq);
    }

    /**
     * Posts one free material right away; with no internet it only shows a toast and keeps the
     * form open, unlike getMaterials, which finishes.
     */
    private void insertMaterial(final String codigo, final String descripcion, final String cantidad, final String precio, final String fecha, final String tipo) {
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(false);

        String url = AppController.urlBase;

        Log.d(TAG, "URL INSERT_MATERIAL ---> " + url);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Same two-character skip as in getMaterials; a short or malformed reply shows
                    // the generic error dialog and keeps the activity open.
                    response = response.substring(2, response.length());

                    JSONObject jO = new JSONObject(response);

                    if (jO.has("success")) {

                        int success = jO.optInt("success", 0);

                        if (success == 1) {
                            new MaterialDialog.Builder(MaterialesActivity.this)
                                    .title("Guardado")
                                    .content("Cambios guardados correctamente.")
                                    .positiveText("Aceptar")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The activity finishes only when the user confirms
                                            // the success dialog, returning to the previous screen
                                            // without reloading this list.
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            showMaterialDialogError();
                        }

                    } else {
                        showMaterialDialogError();
                    }

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    showMaterialDialogError();
                }

                closeProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                showMaterialDialogError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Starts from VolleyTasks.params for INSERT_MATERIAL with the company and order,
                // then adds the material. Double quotes are removed from code and description;
                // quantity, price, date and type go as given.
                Map<String, String> params = new VolleyTasks().params("INSERT_MATERIAL", codemp, projectId);
                params.put("codart", codigo.replace("\"", ""));
                params.put("descripcion", descripcion.replace("\"", ""));
                params.put("cantidad", cantidad);
                params.put("precio", precio);
                params.put("fecha", fecha);
                params.put("tipo", tipo);
                return params;
            }
        };

        // No retry policy is set here, so this request keeps the one Volley gives a StringRequest
        // by default.
        AppController.getRequestQueue(this).add(strReq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the save item is handled here; the result always comes from the superclass.
        switch (item.getItemId()) {
            case R.id.save:
                // Without pending picks nothing is sent; free materials do not count because they
                // were posted when entered.
                if (modificaciones) {
                    uploadDespachados();
                } else {
                    Toast.makeText(getApplicationContext(), "No hay cambios por guardar.", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the adapter's new materials in one request. On success, the confirmation dialog
     * finishes the activity. Errors leave the user here with modificaciones still set, so saving
     * can be tried again.
     */
    private void uploadDespachados() {
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog(false);

        String url = AppController.urlBase;

        Log.d(TAG, "URL INSERT_MATERIAL ---> " + url);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Unlike the fixed two-character skip used elsewhere, this drops everything
                    // before the first "{", so a prefix of any length is tolerated. A reply
                    // without "{" is parsed as it is and fails as JSON.
                    if (response.contains("{"))
                        response = response.substring(response.indexOf("{"));

                    JSONObject jO = new JSONObject(response);

                    if (jO.has("success")) {

                        int success = jO.optInt("success", 0);

                        if (success == 1) {
                            new MaterialDialog.Builder(MaterialesActivity.this)
                                    .title("Guardado")
                                    .content("Cambios guardados correctamente.")
                                    .positiveText("Aceptar")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            // For a rejected save, the server's "error_message" is shown when
                            // present, otherwise the generic text.
                            new MaterialDialog.Builder(MaterialesActivity.this)
                                    .title("Error")
                                    .content(jO.optString("error_message", "Se ha producido un error al guardar los cambios. Vuelve a intentarlo."))
                                    .positiveText("Aceptar")
                                    .show();
                        }

                    } else {
                        showMaterialDialogError();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showMaterialDialogError();
                }

                closeProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows a toast; unlike the load, the activity stays open.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al guardar los cambios. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Built by hand rather than through VolleyTasks.params. It carries the operation,
                // the AppController user, password and imei, the order and the company, and the
                // adapter's new materials as one string under "jsonArrayMaterial".
                Map<String, String> parameters = new HashMap<>();
                parameters.put("ope", "INSERT_MATERIAL_DESPACHADO");
                parameters.put("user", AppController.user);
                parameters.put("passwd", AppController.password);
                parameters.put("imei", AppController.imei);
                parameters.put("numero_pedido", projectId);
                parameters.put("codemp", codemp);
                parameters.put("jsonArrayMaterial", materialsAdapter.getNewMaterials());
                return parameters;
            }
        };

        AppController.getRequestQueue(this).add(strReq);
    }

    /**
     * Generic save-error dialog shared by insertMaterial and uploadDespachados; closing it leaves
     * the activity open.
     */
    private void showMaterialDialogError() {
        new MaterialDialog.Builder(this)
                .title("Error")
                .content("Se ha producido un error al guardar los cambios. Vuelve a intentarlo.")
                .positiveText("Aceptar")
                .show();
    }
}
