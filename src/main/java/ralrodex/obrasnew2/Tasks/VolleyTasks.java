package ralrodex.obrasnew2.Tasks;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ralrodex.obrasnew2.AppController;

// Peticiones POST al servidor con las credenciales del usuario
public class VolleyTasks {

	public Map<String, String> params(String ope) {
		Map<String, String> params = new HashMap<>();
		params.put("ope", ope);
		params.put("user", AppController.user);
		params.put("passwd", AppController.password);
		params.put("imei", AppController.imei);
		return params;
	}

	// Los de params(ope), más el proyecto al que se refiere la petición
	public Map<String, String> params(String ope, String codemp, String projectId) {
		Map<String, String> params = params(ope);
		params.put("codemp", codemp);
		params.put("numero_pedido", projectId);
		return params;
	}

	// Envía la petición y pasa la respuesta a onSuccess cuando success es 1; si no, avisa del error.
	// Cierra el diálogo de progreso, si lo hay, al llegar la respuesta.
	public void send(final Context context, final Map<String, String> params, final Dialog progress,
					 final Response.Listener<JSONObject> onSuccess) {
		StringRequest request = new StringRequest(Request.Method.POST, AppController.urlBase, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (progress != null)
					progress.dismiss();
				try {
					JSONObject json = new JSONObject(response.substring(2));
					if (json.optInt("success", 0) == 1) {
						onSuccess.onResponse(json);
					} else {
						Toast.makeText(context, json.optString("error_message",
								"Se ha producido un error. Vuelve a intentarlo."), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException | StringIndexOutOfBoundsException e) {
					e.printStackTrace();
					Toast.makeText(context, "Se ha producido un error. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progress != null)
					progress.dismiss();
				Toast.makeText(context, "Se ha producido un error. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		AppController.getRequestQueue(context).add(request);
	}
}
