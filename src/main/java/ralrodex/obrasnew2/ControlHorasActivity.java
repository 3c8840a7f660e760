/*
 * Shows the hours logged against one project and lets the user add a new entry. onCreate reads the
 * project and codemp values from the launching Intent, then sends two POST requests through the
 * shared request queue: one fills the ListView with Hour rows, the other loads the hour-type names
 * for the entry dialog. The entry dialog collects a date, a quantity and two type choices and
 * hands them to insertHour, which posts them and closes the screen on success. All three requests
 * share one ProgressDialog, and each strips the first two characters of its response before
 * parsing it as JSON.
 */
package ralrodex.obrasnew2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;
import ralrodex.obrasnew2.adapters.HoursAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlHorasActivity extends AppCompatActivity
{
    private final String TAG = ControlHorasActivity.class.getSimpleName();

    /**
     * Created lazily on the first show and reused by every request; closeProgressDialog dismisses
     * it no matter which request calls it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled from the Intent extras "numero_pedido" and "codemp" (null if an extra is absent) and
     * sent with every request.
     */
    private String projectId, codemp;

    /*
    * Horas
    * */
    private ListView listHours;
    /**
     * Replaced with a new adapter each time the hours response parses successfully.
     */
    private HoursAdapter hoursAdapter;
    /**
     * Starts empty and is swapped for a new list when the types response arrives. The entry dialog
     * binds to whichever list exists when it opens, so a dialog opened earlier keeps an empty
     * spinner.
     */
    private ArrayList<String> hourTypeList = new ArrayList<>();
    /**
     * Holds the most recently opened entry dialog so onPause and onDestroy can dismiss it.
     */
    private Dialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_control_horas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setTitle(getResources().getString(R.string.hours_control));
        projectId = getIntent().getStringExtra("numero_pedido");
        codemp = getIntent().getStringExtra("codemp");
        // The project id from the Intent doubles as the toolbar subtitle.
        toolbar.setSubtitle(projectId);

        listHours = findViewById(R.id.listaHoras);
        // Both loads start back to back, and each shows the same progress dialog. If either one
        // fails, the activity finishes.
        getHours();
        getHoursType();

    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * isDownloading only selects the message: true shows the download text, false shows the saving
     * text.
     */
    private void showProgressDialog(boolean isDownloading)
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getResources().getString(R.string.progress_dialog_title));
        if(!isDownloading)
            progressDialog.setMessage(getResources().getString(R.string.saving_data));
        else
            progressDialog.setMessage(getResources().getString(R.string.download_hours));

        progressDialog.show();
    }

    /**
     * Relies on showProgressDialog having run first, because the field stays null until then.
     * Every caller is a response callback of a request that showed the dialog.
     */
    private void closeProgressDialog()
    {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (dialog!=null)
        {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }
    /**
     * Dismissing here discards any half-filled entry when the screen leaves the foreground. The
     * field keeps its reference, so onDestroy's check still works.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (dialog!=null)
        {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }






    public void removeHour(View v){

    }
    /**
     * Builds a fresh dialog on every call and overwrites the field, so only the latest dialog is
     * dismissed by the lifecycle methods.
     */
    public void control_horas_nuevaEntradaHoras(View view){

        dialog = new Dialog(this);
        dialog.setContentView(R.layout.ficha_control_horas_dialog);

        dialog.show();

        //SPINNER TIPOS
        final Spinner spinnerTypes = dialog.findViewById(R.id.spinnerTipos);
        // The work-type choices come from the static AppController.types list, and the first item
        // is preselected.
        ArrayAdapter<String> dataAdapterTipos = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, AppController.types);
        dataAdapterTipos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypes.setAdapter(dataAdapterTipos);
        spinnerTypes.setSelection(0, true);

        final Spinner  spinnerTypesHours= dialog.findViewById(R.id.spinnerTiposHoras);
        if (hourTypeList==null)
            hourTypeList = new ArrayList<>();
        ArrayAdapter<String> dataAdapterTiposHoras = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, hourTypeList);
        dataAdapterTiposHoras.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTypesHours.setAdapter(dataAdapterTiposHoras);
        // getPosition returns -1 when "NORMAL" is not in the list, for example when the types have
        // not arrived yet.
        spinnerTypesHours.setSelection(dataAdapterTiposHoras.getPosition("NORMAL"), true);




        final EditText etCantidad = dialog.findViewById(R.id.etCantidad);
        final EditText etFecha = dialog.findViewById(R.id.etFecha);
        // TYPE_NULL stops the keyboard from opening, so the date can only be changed through the
        // picker started by the click listener.
        etFecha.setInputType(InputType.TYPE_NULL);
        final Calendar calendar = Calendar.getInstance();
        // Formats as a four-digit year, two-digit month and two-digit day separated by slashes.
        // Locale.US keeps the digits ASCII regardless of the device language.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        etFecha.setText(dateFormatter.format(calendar.getTime()));
        // Writes the picked values back into the shared Calendar, so reopening the picker starts
        // at the last chosen date. monthOfYear is zero-based like Calendar.MONTH, so it is passed
        // through unchanged.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker v, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                etFecha.setText(dateFormatter.format(calendar.getTime()));
            }
        };
        etFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ControlHorasActivity.this, date, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        etCantidad.requestFocus();


        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A spinner whose adapter is empty returns null here. This is the state the dialog
                // is in if it opened before getHoursType finished.
                if(spinnerTypesHours.getSelectedItem() == null || spinnerTypes.getSelectedItem() == null)
                {
                    Toast.makeText(getApplicationContext(), "No se han cargado los tipos de hora. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
                else if(etCantidad.getText().toString().length() != 0)
                {
                    // Note the argument order: the hour-type spinner supplies tipo and the
                    // work-type spinner supplies tipoTrabajo.
                    insertHour(etFecha.getText().toString().trim(), etCantidad.getText().toString(), spinnerTypesHours.getSelectedItem().toString(), spinnerTypes.getSelectedItem().toString());
                }
                else
                {
                    etCantidad.setError("Indicar cantidad");
                    etCantidad.requestFocus();
                }
            }
        });

        dialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }








    /**************
     * CONTROL DE HORAS
     * */


    private void insertHour(final String fecha, final String horas, final String tipo, final String tipoTrabajo){
        // Unlike the two loaders, this returns without finishing, so the entry dialog stays open
        // for another try.
        if(!AppController.isInternetConnected(this))
        {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            return;
        }


        showProgressDialog(false);
        // Every operation posts to the same base URL; the "ope" form field selects what the server
        // does.
        String insertHour_url = AppController.urlBase;
        Log.d(TAG, "URL INSERT_HOUR ---> " + insertHour_url);
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, insertHour_url, new Response.Listener<String>(){
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // Drops the first two characters before parsing. A response shorter than two
                    // characters throws StringIndexOutOfBoundsException, which the catch below
                    // turns into the CODE #20 toast.
                    String resultado = response.substring(2, response.length());
                    JSONObject jsonObj = new JSONObject(resultado);

                    if(jsonObj.has("success"))
                    {
                        // optInt defaults to 0, so a missing or non-numeric success value counts
                        // as failure.
                        int success = jsonObj.optInt("success", 0);
                        if(success == 1)
                        {
                            Toast.makeText(getApplicationContext(), "Cambios guardados con éxito.", Toast.LENGTH_SHORT).show();
                            // On success the whole activity closes. The open dialog goes with it
                            // through onPause, and the list is not refreshed here.
                            finish();
                        }
                        else
                        {
                            String cause = jsonObj.optString("error_cause", "");
                            // Only the server cause MAX_HOURS gets a specific message; every other
                            // cause falls back to CODE #10.
                            if(cause.equalsIgnoreCase("MAX_HOURS"))
                                Toast.makeText(getApplicationContext(), "Solo puedes añadir 10 horas por día.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #10", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #20", Toast.LENGTH_SHORT).show();
                    }
                }
                catch(JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #20", Toast.LENGTH_SHORT).show();
                }

                // Runs after both the normal path and the catch, so the progress dialog closes in
                // either case.
                closeProgressDialog();


            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Reached on network or HTTP-level failures, before any response text is parsed.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #30", Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("ope", "INSERT_HOUR");
                params.put("user", AppController.user);
                params.put("passwd", AppController.password);
                params.put("imei", AppController.imei);
                params.put("numero_pedido", projectId);
                params.put("codemp", codemp);
                params.put("fecha", fecha);
                params.put("horas", horas);
                params.put("tipo", tipo);
                params.put("tipo_trabajo", tipoTrabajo);

                return params;
            }
        };

        AppController.getRequestQueue(this).add(jsObjRequest);
    }


    /**
     * Without a connection the screen finishes at once, since it has nothing to show.
     */
    private void getHours()
    {
        if(!AppController.isInternetConnected(this))
        {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showProgressDialog(true);
        // The logged URL appends ?ope=GET_HOURS, but the request actually carries the operation in
        // its POST parameters.
        Log.d(TAG, "URL INSERT_HOUR ---> " + AppController.urlBase + "?ope=GET_HOURS");
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, AppController.urlBase, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    String resultado = response.substring(2, response.length());
                    JSONObject jsonObj = new JSONObject(resultado);
                    if(jsonObj.has("success"))
                    {
                        int success = jsonObj.optInt("success", 0);
                        if(success == 1)
                        {
                            // getJSONArray throws if "hours" is missing. The catch then finishes
                            // the activity without a toast.
                            JSONArray hoursJSON = jsonObj.getJSONArray("hours");
                            Hour h;
                            ArrayList<Hour> list = new ArrayList<>();

                            for(int i = 0; i < hoursJSON.length(); i++)
                            {
                                JSONObject hourJSON = hoursJSON.getJSONObject(i);
                                h = new Hour();
                                h.setCodemp(hourJSON.optString("codemp"));
                                h.setNumeroPedido(hourJSON.optString("numero_pedido"));
                                // The opt getters fill absent keys with defaults instead of
                                // throwing: 0 for persona_codigo and an empty string for the text
                                // fields.
                                h.setPersonaCodigo(hourJSON.optInt("persona_codigo"));
                                h.setTipo(hourJSON.optString("tipo"));
                                h.setFecha(hourJSON.optString("fecha"));
                                h.setCantidad(hourJSON.optString("cantidad"));
                                h.setValidado(hourJSON.optString("validado"));
                                list.add(h);
                            }

                            // Each successful load builds a new adapter around a fresh list
                            // instead of updating the old one.
                            hoursAdapter = new HoursAdapter(ControlHorasActivity.this, list);
                            listHours.setAdapter(hoursAdapter);



                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #11", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #21", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch(JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // A malformed or too-short response closes the screen silently; only the other
                    // failure paths show a toast.
                    finish();
                }

                closeProgressDialog();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error)
            {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #31", Toast.LENGTH_SHORT).show();
                finish();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                return new VolleyTasks().params("GET_HOURS", codemp, projectId);
            }
        };

        AppController.getRequestQueue(this).add(jsObjRequest);
    }
    /**
     * Loads the hour-type names into hourTypeList. Unlike the other responses, this one has no
     * success flag check; the presence of the "types" array alone decides success.
     */
    private void getHoursType(){
        if(!AppController.isInternetConnected(this))
        {
            Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showProgressDialog(true);
        Log.d(TAG, "URL INSERT_HOUR ---> " + AppController.urlBase + "?ope=GET_TIPOS_HORA");
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, AppController.urlBase, new Response.Listener<String>(){
            @Override
            public void onResponse(String response){
                try{
                    String resultado = response.substring(2, response.length());
                    JSONObject jsonObj = new JSONObject(resultado);

                    JSONArray typesArray = jsonObj.getJSONArray("types");

                        // A new list is assigned rather than filling the old one, so an adapter
                        // already built by an open dialog keeps pointing at the previous list.
                        hourTypeList = new ArrayList<>();
                        for(int i = 0; i < typesArray.length(); i++)
                        {
                            // toString turns every element into text, so numeric entries also
                            // become spinner labels.
                            hourTypeList.add(typesArray.get(i).toString());
                        }
                }
                catch(JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    // A failed type load closes the whole screen, because the entry dialog cannot
                    // be used without these names.
                    finish();
                }

                closeProgressDialog();
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error)
            {
                closeProgressDialog();
                Toast.makeText(getApplicationContext(), "Se ha producido un error. CODE #41", Toast.LENGTH_SHORT).show();
                finish();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                return new VolleyTasks().params("GET_TIPOS_HORA");
            }
        };

        AppController.getRequestQueue(this).add(jsObjRequest);
    }

}
