/*
 * Loads one project record from the API, shows its details and lets the user edit six free-text
 * comment fields, then posts the edited texts back. onCreate hides the content and calls
 * getProject, whose Volley response stores jsonProyecto and calls datos_proyecto_init to fill the
 * views and reveal them. The six loaded values and six live copies are shared fields: text
 * watchers keep the copies current, and checkForm compares the two sets. Both the toolbar save
 * item and up navigation use that comparison before calling uploadProjectData, which closes the
 * screen only when the server reports success.
 */
package ralrodex.obrasnew2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ralrodex.obrasnew2.Tasks.VolleyTasks;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosProyectoActivity extends AppCompatActivity {

    private final String TAG = DatosProyectoActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Project record taken from the GET_PROJECT response; it is null until the download succeeds,
     * and the address click handler reads it again later to build the map link.
     */
    private JSONObject jsonProyecto;
    /**
     * Starts as the intent extra, and datos_proyecto_init replaces it with the record's
     * numero_pedido, so the upload posts the server's value (an empty string if that key is
     * missing).
     */
    private String projectId;
    private String rsocialTxt;
    /**
     * Created on first use and reused for both the download and the save.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Values as loaded from the server; after loading they stay fixed and are the baseline that
     * checkForm compares against.
     */
    private String comentariosTécnico;
    private String notaInterna;
    private String observacionesObra;
    private String detalleInstalacion;
    private String comentariosComercialesAdm;
    private String comentariosComerciales;

    /**
     * Live copies of the six editable texts, seeded from the originals and then updated by the
     * text watchers on every edit; these are the values the upload sends. All twelve fields are
     * null until datos_proyecto_init runs.
     */
    private String comentariosTécnicoChanged;
    private String notaInternaChanged;
    private String observacionesObraChanged;
    private String detalleInstalacionChanged;
    private String comentariosComercialesAdmChanged;
    private String comentariosComercialesChanged;

    private ScrollView rootScrollview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_datos_proyecto);
        // set toolbar and back navigation
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        rootScrollview = findViewById(R.id.rootScrollView);
        // Kept hidden until datos_proyecto_init fills the views, so empty labels are never shown
        // while the request is in flight.
        rootScrollview.setVisibility(View.INVISIBLE);

        projectId = getIntent().getStringExtra("numero_pedido");
        rsocialTxt = getIntent().getStringExtra("rsocial");

        // set toolbar title
        toolbar.setTitle(getResources().getString(R.string.datos_proyecto));
        toolbar.setSubtitle(projectId);

        // recover project data from API
        getProject();

    }

    /**
     * fromInit picks the message: true for the initial download, false for saving.
     */
    private void showProgressDialog(boolean fromInit) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        // open progress dialog
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getResources().getString(R.string.progress_dialog_title));

        if (!fromInit)
            progressDialog.setMessage(getResources().getString(R.string.saving_data));
        else
            progressDialog.setMessage(getResources().getString(R.string.download_project));

        // show progress dialog in UI
        progressDialog.show();

    }

    /**
     * Precondition: showProgressDialog must have run first, because progressDialog starts null and
     * is only created there.
     */
    private void closeProgressDialog() {

        // close progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Up navigation does not leave directly; it goes through the unsaved-changes check and returns
     * true to mark the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        preValidationsBeforeSave();
        return true;
    }

    private void preValidationsBeforeSave() {
        // With nothing changed the screen closes at once; otherwise the user chooses between
        // saving and discarding, and discarding closes without sending anything.
        if (!checkForm())
            finish();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Guardar");
            builder.setMessage("¿Quieres guardar los cambios realizados?");
            builder.setPositiveButton(
                    "Sí",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The activity is not finished here; uploadProjectData finishes it
                            // only on a reported success, so a failed save keeps the edits on
                            // screen.
                            uploadProjectData();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns true when any edited text differs from its loaded value. Example: notaInterna "abc"
     * edited to "abcd" makes index 1 differ, so the loop stops there and returns true; editing it
     * back to "abc" returns false. Before loading, both sides are null, and Objects.equals treats
     * two nulls as equal.
     */
    private boolean checkForm() {

        boolean changed = false;

        // Both arrays must list the fields in the same order, because they are compared pairwise
        // by index.
        String[] oldData = {
                comentariosTécnico,
                notaInterna,
                observacionesObra,
                detalleInstalacion,
                comentariosComercialesAdm,
                comentariosComerciales};

        String[] newData = {
                comentariosTécnicoChanged,
                notaInternaChanged,
                observacionesObraChanged,
                detalleInstalacionChanged,
                comentariosComercialesAdmChanged,
                comentariosComercialesChanged};

        for (int i = 0; i < oldData.length; i++) {
            if (!Objects.equals(oldData[i], newData[i])) {
                changed = true;

                break;
            }
        }

        return changed;

    }

    /**
     * Runs after a successful GET_PROJECT response has set jsonProyecto. It fills the read-only
     * labels, records the original editable values, attaches the change watchers and then makes
     * the content visible.
     */
    public void datos_proyecto_init() {

        TextView tvTitulo = findViewById(R.id.tvTitulo);
        TextView tvTipo = findViewById(R.id.tvTipo);
        TextView tvNumeroPedido = findViewById(R.id.tvNumeroPedido);
        TextView tvEmpresa = findViewById(R.id.tvEmpresa);
        TextView tvCodCliente = findViewById(R.id.tvCodCliente);
        TextView tvNombreCliente = findViewById(R.id.tvNombreCliente);
        TextView tvDomicilio = findViewById(R.id.tvDomicilio);
        TextView tvPersonaContacto = findViewById(R.id.tvPersonaContacto);
        TextView tvTel1 = findViewById(R.id.tvTel1);
        TextView tvTel2 = findViewById(R.id.tvTel2);
        TextView tvComercial = findViewById(R.id.tvComercial);
        TextView tvRsocial = findViewById(R.id.rsocial);
        EditText tvComentariosTecnicos = findViewById(R.id.tvComentariosTecnicos);
        EditText tvNotaInterna = findViewById(R.id.tvNotaInterna);
        EditText tvObservacionesObra = findViewById(R.id.tvObsObra);
        EditText tvDetalleInstalacion = findViewById(R.id.tvObsCliente);
        EditText edComentariosComercialesAdm = findViewById(R.id.edComentariosComercialesAdm);
        EditText edComentariosComerciales = findViewById(R.id.edComentariosComerciales);

        tvTitulo.setText(jsonProyecto.optString("titulo_oferta", ""));
        // The labels are bold HTML with the values appended, so fromHtml renders them together;
        // optString with an empty default shows nothing for a missing key.
        tvTipo.setText(Html.fromHtml("<b>Tipo insta.:</b> " + jsonProyecto.optString("tipo_instalacion", "")));
        tvRsocial.setText(Html.fromHtml("<b>Razón social:</b> " + rsocialTxt));
        // From here on, projectId holds the server's project number rather than the intent extra,
        // and uploadProjectData sends this value.
        projectId = jsonProyecto.optString("numero_pedido", "");
        tvNumeroPedido.setText(Html.fromHtml("<b>Núm pedido:</b> " + projectId));
        tvEmpresa.setText(Html.fromHtml("<b>Empresa:</b> " + jsonProyecto.optString("codemp", "")));
        tvCodCliente.setText(Html.fromHtml("<b>Cód. cliente:</b> " + jsonProyecto.optString("cod_cliente", "")));
        tvNombreCliente.setText(jsonProyecto.optString("nombre_cliente", ""));
        // The underline marks the address as tappable.
        tvDomicilio.setPaintFlags(tvDomicilio.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvDomicilio.setText(jsonProyecto.optString("domicilio", ""));
        tvDomicilio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // open address into maps app
                Uri gmmIntentUri = Uri.parse("geo:" + jsonProyecto.optString("ubimapa_lat", "") + "," + jsonProyecto.optString("ubimapa_lng", "") + "?q=" + jsonProyecto.optString("ubimapa_lat", "")
                        + "," + jsonProyecto.optString("ubimapa_lng", "") + "(" + jsonProyecto.optString("domicilio", "") + ")");
                // Example: lat 40.1, lng -3.2 and address "Site A" give
                // geo:40.1,-3.2?q=40.1,-3.2(Site A), which centres the map on the point and labels
                // the pin with the address text.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package sends the intent to that one maps app instead of offering a
                // chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);

            }
        });

        String personaContacto = jsonProyecto.optString("persona_contacto", "");
        // An empty contact name, like an empty second phone below, hides the whole row instead of
        // showing a bare label.
        if (personaContacto.length() > 0)
            tvPersonaContacto.setText("Persona contacto: " + personaContacto);
        else
            tvPersonaContacto.setVisibility(View.GONE);

        // The +34 prefix is always added; for example, 600000000 becomes Tel.1: +34600000000, and
        // the Linkify call below turns it into a tappable phone link.
        tvTel1.setText("Tel.1: +34" + jsonProyecto.optString("telefono1", ""));

        String telefono2 = jsonProyecto.optString("telefono2", "");
        if (telefono2.length() > 0)
            tvTel2.setText("Tel.2: +34" + telefono2);
        else
            tvTel2.setVisibility(View.GONE);

        Linkify.addLinks(tvTel1, Linkify.PHONE_NUMBERS);
        tvComercial.setText(Html.fromHtml("<b>Comercial: </b> " + jsonProyecto.optString("comercial", "")
                + " - " + jsonProyecto.optString("comercial_desc", "")));

        // original values from API data
        comentariosTécnico = jsonProyecto.optString("comentarios_tecnicos", "");
        notaInterna = jsonProyecto.optString("nota_interna", "");
        observacionesObra = jsonProyecto.optString("observaciones_obra", "");
        detalleInstalacion = jsonProyecto.optString("observaciones_cliente", "");
        comentariosComerciales = jsonProyecto.optString("comentarios_comer");
        comentariosComercialesAdm = jsonProyecto.optString("comentarios_comer_adm");

        // we init these vars for the first time
        comentariosTécnicoChanged = comentariosTécnico;
        // Seeding the copies from the originals makes checkForm report no change until the user
        // actually edits something.
        notaInternaChanged = notaInterna;
        observacionesObraChanged = observacionesObra;
        detalleInstalacionChanged = detalleInstalacion;
        comentariosComercialesAdmChanged = comentariosComercialesAdm;
        comentariosComercialesChanged = comentariosComerciales;

        // The texts are set before the watchers are attached, so the initial fill does not pass
        // through them; the copies were already seeded above.
        tvComentariosTecnicos.setText(comentariosTécnicoChanged);
        tvNotaInterna.setText(notaInterna);
        tvObservacionesObra.setText(observacionesObra);
        tvDetalleInstalacion.setText(detalleInstalacion);
        edComentariosComercialesAdm.setText(comentariosComercialesAdmChanged);
        edComentariosComerciales.setText(comentariosComerciales);

        // Each watcher copies the current full text into its matching Changed field in
        // onTextChanged; the before and after callbacks do nothing.
        tvComentariosTecnicos.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                comentariosTécnicoChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tvNotaInterna.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                notaInternaChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        tvObservacionesObra.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                observacionesObraChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        tvDetalleInstalacion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                detalleInstalacionChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edComentariosComercialesAdm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                comentariosComercialesAdmChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edComentariosComerciales.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                comentariosComercialesChanged = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });



        // Shown only once every view has its data and listeners.
        rootScrollview.setVisibility(View.VISIBLE);

    }

    // this method inflate menu to Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.save:
                // send data to API
                if (!checkForm()) {
                    Toast.makeText(getApplicationContext(), "No hay cambios por guardar.", Toast.LENGTH_SHORT).show();
                } else {
                    uploadProjectData();
                }
                break;
        }

        // Passing the item on to super keeps the default handling for every other item.
        return super.onOptionsItemSelected(mi);
    }

    private void uploadProjectData() {

        // Without a connection the save stops before the dialog opens, so there is nothing to
        // close.
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // open progress dialog
        showProgressDialog(false);

        // The operation is chosen by the ope parameter in the POST body, not by the URL.
        String strURL = AppController.urlBase;
        Log.d(TAG, "URL UPD_DATA_PROJECT ---> " + strURL);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                strURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    // The first two characters are dropped before parsing. A response shorter than
                    // two characters throws StringIndexOutOfBoundsException, which the catch below
                    // turns into the same error toast.
                    response = response.substring(2, response.length());
                    JSONObject jsonObj = new JSONObject(response);

                    // The dialog is closed as soon as the body parses, before the result is
                    // checked.
                    closeProgressDialog();

                    // Only success equal to 1 counts. A missing key, 0 or any other value shows
                    // the error toast and leaves the screen open for another try.
                    if (jsonObj.has("success")) {
                        if (jsonObj.optInt("success", 0) == 1) {
                            Toast.makeText(getApplicationContext(), "Cambios guardados con éxito.", Toast.LENGTH_SHORT).show();
                            finish();
                        } else
                            Toast.makeText(getApplicationContext(), "Se ha producido un error al guardar los cambios. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Se ha producido un error al guardar los cambios. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(), "Se ha producido un error al guardar los cambios. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError error) {

                // A network or HTTP failure keeps the screen and the edits, just like a rejected
                // save.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al guardar los cambios. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();

            }

        }) {
            @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("ope", "UPD_DATA_PROJECT");
                params.put("user", AppController.user);
                params.put("passwd", AppController.password);
                params.put("imei", AppController.imei);
                params.put("numero_pedido", projectId);
                params.put("comentarios_tecnicos", comentariosTécnicoChanged);
                params.put("nota_interna", notaInternaChanged);
                params.put("observaciones_obra", observacionesObraChanged);
                params.put("observaciones_cliente", detalleInstalacionChanged);
                params.put("comentarios_comer", comentariosComercialesChanged);
                params.put("comentarios_comer_adm", comentariosComercialesAdmChanged);

                return params;
            }

        };

        // Volley runs the request off the main thread and calls the listeners above on it, so they
        // can touch the views and dialog directly.
        AppController.getRequestQueue(this).add(strReq);
    }

    private void getProject() {

        // Unlike a failed save, a failed download leaves nothing to show, so the screen closes.
        if (!AppController.isInternetConnected(this)) {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // open progress dialog
        showProgressDialog(true);

        String strURL = AppController.urlBase;
        // The logged URL with a query string is only for the log; the request itself posts its
        // parameters to urlBase.
        Log.d(TAG, "URL INSERT_HOUR ---> " + AppController.urlBase + "?ope=GET_PROJECT&numero_pedido=" + projectId);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                strURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // remove extra chars of the response
                try {
                    response = response.substring(2, response.length());
                    JSONObject jsonObj = new JSONObject(response);

                    if (jsonObj.has("success")) {
                        if (jsonObj.optInt("success", 0) == 1) {
                            // getJSONObject throws when project is missing, and the catch then
                            // closes the screen without a toast.
                            jsonProyecto = jsonObj.getJSONObject("project");
                            datos_proyecto_init();
                        } else {
                            Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los datos del proyecto. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los datos del proyecto. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    finish();
                }

                // Runs after every branch of the try and after the catch, including those that
                // called finish(), because finish only schedules the close and does not stop this
                // method.
                closeProgressDialog();
            }
        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError error) {

                // The dialog is dismissed before finish so it is not left attached to a closing
                // activity.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error al obtener los datos del proyecto. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                finish();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                // The base parameters come from VolleyTasks for the GET_PROJECT operation; only
                // the project number is added here.
                Map<String, String> params = new VolleyTasks().params("GET_PROJECT");
                params.put("numero_pedido", projectId);
                return params;
            }
        };

        AppController.getRequestQueue(this).add(strReq);

    }
}
