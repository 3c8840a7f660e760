/*
 * Issues the requests behind a project's dividend form and its list of headers, each built from
 * the inherited params with an operation name, company code and order number. Reads fill EditTexts
 * or the shared CabecerasAdapter in their success callbacks. Insert, edit and delete call
 * getCabeceras once the server confirms, so the adapter is refreshed from the server after each
 * change. None of these calls shows a progress dialog, and a failure only produces the toast from
 * send.
 */
package ralrodex.obrasnew2.Tasks;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import ralrodex.obrasnew2.MultiCabeceras;
import ralrodex.obrasnew2.adapters.CabecerasAdapter;

// Peticiones del dividendo de un proyecto y de sus cabeceras (MULTICABECERA)
public class VolleyCabecerasTasks extends VolleyTasks {

	/**
	 * The fields keep their text when the reply has no dividendo object; a missing key inside it
	 * sets that field to empty text.
	 */
	public void getDividendo(Context context, CabecerasAdapter adapter, String codemp, String projectId,
							 final EditText etAntenas, final EditText etBloques, final EditText etViviendas, final EditText etOtros) {
		send(context, params("GET_DIVIDENDO", codemp, projectId), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				JSONObject dividendo = json.optJSONObject("dividendo");
				if (dividendo != null) {
					etAntenas.setText(dividendo.optString("antenas"));
					etBloques.setText(dividendo.optString("bloques"));
					etViviendas.setText(dividendo.optString("viviendas"));
					etOtros.setText(dividendo.optString("otros"));
				}
			}
		});
	}

	/**
	 * Values are sent as typed, with no validation; success only shows a toast and does not reload
	 * the form.
	 */
	public void updateDividendo(String antenas, String bloques, String viviendas, String otros, final Context context,
								String codemp, String projectId) {
		Map<String, String> params = params("UPD_DIVIDENDO", codemp, projectId);
		params.put("antenas", antenas);
		params.put("bloques", bloques);
		params.put("viviendas", viviendas);
		params.put("otros", otros);
		send(context, params, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				Toast.makeText(context, "Cambios guardados con éxito.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void getCabeceras(Context context, final CabecerasAdapter adapter, String codemp, String projectId) {
		send(context, params("GET_CABECERAS", codemp, projectId), null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				JSONArray cabeceras = json.optJSONArray("cabeceras");
				// The adapter is cleared inside the callback, so the old rows stay if the request
				// fails.
				adapter.clear();
				for (int i = 0; cabeceras != null && i < cabeceras.length(); i++) {
					JSONObject cabecera = cabeceras.optJSONObject(i);
					// optInt gives 0 for a missing or non-numeric value.
					adapter.add(new MultiCabeceras(cabecera.optInt("cabecera"), cabecera.optInt("vivienda")));
				}
			}
		});
	}

	/**
	 * Insert and edit differ only in the operation name and share saveCabecera.
	 */
	public void insertCabeceras(String cabecera, String vivienda, Context context, Dialog dialog,
								CabecerasAdapter adapter, String codemp, String projectId) {
		saveCabecera("INSERT_CABECERA", cabecera, vivienda, context, dialog, adapter, codemp, projectId);
	}

	public void editCabeceras(String cabecera, String vivienda, Context context, Dialog dialog,
							  CabecerasAdapter adapter, String codemp, String projectId) {
		saveCabecera("EDIT_CABECERA", cabecera, vivienda, context, dialog, adapter, codemp, projectId);
	}

	/**
	 * A row is identified by its header number within the project.
	 */
	public void deleteCabeceras(final String codemp, final Context context, final String projectId, String cabecera,
								final CabecerasAdapter adapter) {
		Map<String, String> params = params("DELETE_CABECERA", codemp, projectId);
		params.put("cabecera", cabecera);
		send(context, params, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				getCabeceras(context, adapter, codemp, projectId);
			}
		});
	}

	private void saveCabecera(String ope, String cabecera, String vivienda, final Context context, final Dialog dialog,
							  final CabecerasAdapter adapter, final String codemp, final String projectId) {
		Map<String, String> params = params(ope, codemp, projectId);
		params.put("cabecera", cabecera);
		params.put("vivienda", vivienda);
		send(context, params, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The dialog closes only on success, so after an error the user can correct the
				// values and retry.
				dialog.dismiss();
				getCabeceras(context, adapter, codemp, projectId);
			}
		});
	}
}
