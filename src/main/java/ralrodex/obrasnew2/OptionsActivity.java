/*
 * An Android screen showing the action menu for one order. It reads the order number, employee
 * code, project type and installation data from the launching Intent and stores most of them in
 * shared preferences. On creation, and again on every resume, it sends a PROYECTOS_UNO request to
 * the server, and two flags in the reply decide which menu entries appear. Tapping an entry opens
 * another screen with the order number and employee code, or asks for confirmation and sends a
 * CIERRE_TECNICO request. The options list and the two flags are shared between the UI thread and
 * the download task's onPostExecute, which clears the list and then rebuilds it.
 */
package ralrodex.obrasnew2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OptionsActivity extends AppCompatActivity {
  private Context context;
  private ListView listOptions;
  private List<String> options = new ArrayList<>();
  private FileUtils fileUtil;
  /**
   * divNumPedido starts as an empty string, but the other four stay null until the matching Intent
   * extra is read.
   */
  private String codEmp, tipo, cabecera, div, divNumPedido = "";
  private ArrayList<String> imageAbsPathList;
  /**
   * Both flags stay false until a server reply sets them to "S". A failed download leaves them at
   * their previous values, so Materiales and Cierre técnico stay hidden unless an earlier download
   * succeeded.
   */
  private boolean isTecnicoDescargas = false, isObraResponsable = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_options);
    // Toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    context = this;
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    // Get intent parameters
    if (getIntent().hasExtra("numeropedido")) {
      toolbar.setSubtitle(getIntent().getStringExtra("numeropedido"));
    } else {
      Toast.makeText(getApplicationContext(), "Falta el número de pedido.", Toast.LENGTH_SHORT).show();
      // finish() does not return from onCreate, so the later checks, the preference save and the
      // download below still run, with the missing field left null.
      finish();
    }
    if (getIntent().hasExtra("codemp")) {
      codEmp = getIntent().getStringExtra("codemp");
    } else {
      Toast.makeText(getApplicationContext(), "Falta el código de empleado.", Toast.LENGTH_SHORT).show();
      finish();
    }
    if (getIntent().hasExtra("tipo")) {
      tipo = getIntent().getStringExtra("tipo");
    } else {
      Toast.makeText(getApplicationContext(), "Error. Falta indicar el tipo de proyecto.", Toast.LENGTH_SHORT).show();
      finish();
    }
    if (getIntent().hasExtra("tipo_inst")) {
      cabecera = getIntent().getStringExtra("tipo_inst");
    } else {
      Toast.makeText(getApplicationContext(), "Falta indicar el tipo de instalación.", Toast.LENGTH_SHORT).show();
      finish();
    }
    if (getIntent().hasExtra("div_tipo_inst")) {
      div = getIntent().getStringExtra("div_tipo_inst");
    } else {
      Toast.makeText(getApplicationContext(), "Falta indicar el tipo de instalación de dividendo.", Toast.LENGTH_SHORT).show();
      finish();
    }
    if (getIntent().hasExtra("div_numero_pedido")) {
      divNumPedido = getIntent().getStringExtra("div_numero_pedido");
    } else {
      Toast.makeText(getApplicationContext(), "Falta indicar el tipo de instalación de dividendo.", Toast.LENGTH_SHORT).show();
      finish();
    }

    // Runs after every extra has been read, so it stores whatever values were present, including
    // nulls for extras that were missing.
    saveSharedPreferences();

    // Inicializamos la clase FileUtils
    fileUtil = new FileUtils(getApplicationContext());
    imageAbsPathList = new ArrayList<>();

    // onResume also runs right after onCreate, so on first launch this download and the one from
    // getProyectInfo both start. Each onPostExecute clears options before rebuilding, so the list
    // is not doubled.
    if (AppController.isInternetConnected(getApplicationContext())) {
      new downloadJsonProyecto().execute();
    } else {
      Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
      finish();
    }

    listOptions = findViewById(R.id.listOptions);
    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Matches on the lowercased menu label, so each case string must equal a label from
        // setMenuConfig in lower case, including the accented "é" in "cierre técnico". A label
        // with no matching case falls to default and does nothing.
        switch (options.get(position).toLowerCase()) {
          case "datos proyecto":
            intent = new Intent(OptionsActivity.this, DatosProyectoActivity.class);

            // Extras are forwarded straight from this screen's Intent under the key numero_pedido.
            // div_estado and rsocial were never checked in onCreate, so they may arrive as null.
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("div_numero_pedido", getIntent().getStringExtra("div_numero_pedido"));
            intent.putExtra("div_estado", getIntent().getStringExtra("div_estado"));
            intent.putExtra("rsocial", getIntent().getStringExtra("rsocial"));
            startActivity(intent);
            break;
          case "control horas":
            intent = new Intent(OptionsActivity.this, ControlHorasActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("codemp", codEmp);
            startActivity(intent);
            break;
          case "documentos adjuntos":
            intent = new Intent(OptionsActivity.this, DocumentosActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("codemp", codEmp);
            startActivity(intent);
            break;
          case "materiales":
            intent = new Intent(OptionsActivity.this, MaterialesActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("codemp", codEmp);
            startActivity(intent);
            break;
          case "fotos":
            intent = new Intent(OptionsActivity.this, FotosActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("codemp", codEmp);
            startActivity(intent);
            break;
          case "firma cliente":
            intent = new Intent(OptionsActivity.this, FirmaActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("codemp", codEmp);
            startActivity(intent);
            break;
          case "cierre técnico":
            // DIALOG
            AlertDialog.Builder constructor = new AlertDialog.Builder(context);
            constructor.setTitle("Cierre técnico");
            constructor.setMessage("¿Estás seguro de cambiar el estado a cierre técnico?");
            // The request is sent only after the user confirms with "Sí"; "No" just closes the
            // dialog.
            constructor.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // El servidor cambia el estado del proyecto que le indican los parámetros
                executeOperation("CIERRE_TECNICO");
              }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
            AlertDialog alert = constructor.create();
            alert.show();
            break;
          case "dividendo":
            intent = new Intent(OptionsActivity.this, DividendoProyectoActivity.class);
            intent.putExtra("numero_pedido", getIntent().getStringExtra("numeropedido"));
            intent.putExtra("tipo_inst", getIntent().getStringExtra("tipo_inst"));
            // Takes codemp from the Intent instead of the codEmp field; both hold the same value,
            // since the field was copied from that extra.
            intent.putExtra("codemp", getIntent().getStringExtra("codemp"));
            startActivity(intent);
            break;
          default:
            break;
        }
      }
    });
  }

  /**
   * apply() writes in the background. The keys here must match the ones read in
   * getInfoSharedPreferences.
   */
  private void saveSharedPreferences() {
    SharedPreferences.Editor editor = getSharedPreferences(AppController.NAME_SP_PROYECT, Context.MODE_PRIVATE).edit();
    editor.putString("codemp", codEmp);
    editor.putString("tipo", tipo);
    editor.putString("tipo_inst", cabecera);
    editor.putString("div_tipo_inst", div);
    editor.putString("div_numero_pedido", divNumPedido);
    editor.apply();
  }

  /**
   * Repeats the connection check from onCreate, so losing the connection while the screen is
   * paused closes it on the next resume.
   */
  private void getProyectInfo() {
    if (AppController.isInternetConnected(getApplicationContext())) {
      new downloadJsonProyecto().execute();
    } else {
      Toast.makeText(getApplicationContext(), "No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override public void onResume() {
    super.onResume();
    getProyectInfo();
  }

  /**
   * Reads back the five keys written by saveSharedPreferences; any key that is absent becomes an
   * empty string rather than null.
   */
  private void getInfoSharedPreferences() {
    SharedPreferences sp = getSharedPreferences(AppController.NAME_SP_PROYECT, Context.MODE_PRIVATE);
    codEmp = sp.getString("codemp", "");
    tipo = sp.getString("tipo", "");
    cabecera = sp.getString("tipo_inst", "");
    div = sp.getString("div_tipo_inst", "");
    divNumPedido = sp.getString("div_numero_pedido", "");
  }

  /**
   * The toolbar up arrow only finishes this screen, whereas the home item below goes through
   * onBackPressed, which also starts MainActivity.
   */
  @Override public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Appends labels to options without clearing it first, so callers must clear the list beforehand
   * or entries repeat. For example, with both flags true and tipo "DIVIDENDO2019", the list has
   * eight entries in this order: Datos, Control, Materiales, Fotos, Documentos, Firma, Cierre,
   * Dividendo.
   */
  private void setMenuConfig() {
    options.add("Datos proyecto");
    options.add("Control horas");
    if (isTecnicoDescargas) {
      options.add("Materiales");
    }
    options.add("Fotos");
    options.add("Documentos adjuntos");
    options.add("Firma cliente");
    if (isObraResponsable) {
      options.add("Cierre técnico");
    }
    if ("dividendo2019".equalsIgnoreCase(tipo)) {
      options.add("Dividendo");
    }
    String[] arrayOptions = options.toArray(new String[0]);
    // Adapter for the options
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arrayOptions);
    // Link adapter to the list.
    listOptions.setAdapter(adapter);
  }

  /**
   * Wraps one server call in a local AsyncTask that reads ope and codEmp from the enclosing method
   * and activity. ope goes into the query without Uri.encode, unlike every other value.
   */
  public void executeOperation(String ope) {
    class executeOperationTask extends AsyncTask<String, Integer, String> {
      @Override protected String doInBackground(String... strings) {
        String result = "";
        try {
          String query = "user=" + Uri.encode(AppController.user);
          query += "&passwd=" + Uri.encode(AppController.password);
          query += "&imei=" + Uri.encode(AppController.imei);
          query += "&ope=" + ope + "&codemp=" + Uri.encode(codEmp);
          query += "&numero_pedido=" + Uri.encode(getIntent().getStringExtra("numeropedido"));
          // If building the query or the request throws, result stays empty, and onPostExecute
          // then fails on substring and shows the generic error toast.
          result = AppController.executeURL(AppController.urlBase, query);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return result;
      }

      @Override protected void onPostExecute(String result) {
        try {
          // Drops the first three characters of the reply before parsing it as JSON. A reply
          // shorter than three characters throws and is handled by the catch below.
          result = result.substring(3);
          JSONObject json = new JSONObject(result);
          // Any reply without success equal to 1 shows the server's error_message, or a default
          // text, and leaves this screen open.
          if (json.optInt("success", 0) != 1) {
            Toast.makeText(context, json.optString("error_message", "No se ha podido hacer el cierre técnico."), Toast.LENGTH_SHORT).show();
            return;
          }
          Toast.makeText(context, "Cierre Técnico de proyecto " + getIntent().getStringExtra("numeropedido") , Toast.LENGTH_SHORT).show();
          Intent intent = new Intent(context, MainActivity.class);
          // CLEAR_TOP removes the activities above an existing MainActivity in the back stack. The
          // reload extra goes to that screen, and finish() then closes this one.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("reload", true);
          startActivity(intent);
          finish();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(context, "No se ha podido hacer el cierre técnico.", Toast.LENGTH_SHORT).show();
        }
      }
    }
    new executeOperationTask().execute();
  }

  /**
   * super.onBackPressed() finishes this screen, and a new MainActivity is then started on top, so
   * back always leads to the main list.
   */
  @Override public void onBackPressed() {
    super.onBackPressed();
    Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
  }

  private class downloadJsonProyecto extends AsyncTask<URL, Integer, String> {
    /**
     * The dialog is created when the task object is constructed, which happens on the UI thread
     * because execute() is called from onCreate or onResume.
     */
    private ProgressDialog pDialog = new ProgressDialog(OptionsActivity.this);

    @Override protected void onPreExecute() {
      if (getIntent().hasExtra("numeropedido"))
        pDialog.setMessage("Descargando datos del proyecto '" + getIntent().getStringExtra("numeropedido") + "'...");
      else
        pDialog.setMessage("Descargando datos...");
      pDialog.show();
    }

    @Override protected String doInBackground(URL... params) {
      String result = "";
      try {
        // Unlike onCreate, this uses the codemp and numeropedido extras directly rather than the
        // saved fields.
        String query = "ope=PROYECTOS_UNO&imei=" + Uri.encode(AppController.imei);
        query += "&user=" + Uri.encode(AppController.user);
        query += "&passwd=" + Uri.encode(AppController.password);
        query += "&codemp=" + Uri.encode(getIntent().getStringExtra("codemp"));
        query += "&numero_pedido=" + Uri.encode(getIntent().getStringExtra("numeropedido"));

        result = AppController.executeURL(AppController.urlBase, query);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override protected void onPostExecute(String result) {
      try {
        result = result.substring(3);
        JSONObject json = new JSONObject(result);
        // Whether the materials option is visible
        isTecnicoDescargas = json.optString("vis_materiales").equalsIgnoreCase("S");
        isObraResponsable = json.optString("responsable_de_obra").equalsIgnoreCase("S");
      } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(context, "Error al descargar los datos del proyecto.", Toast.LENGTH_SHORT).show();
      }

      // Runs after both success and failure, so the menu is always rebuilt, using the flag values
      // from this reply or from before it.
      options.clear();
      setMenuConfig();
      // The dialog is hidden and then cancelled; any exception from cancel is caught and ignored,
      // so it cannot interrupt the end of onPostExecute.
      pDialog.hide();
      try {
        pDialog.cancel();
      } catch (Exception ex) {
      }
    }
  }
}
