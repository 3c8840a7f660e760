/*
 * Lists the documents attached to a project and opens a chosen one in another app. onCreate reads
 * codemp and numero_pedido, then getDocumentsInfo POSTs GET_DOCUMENTS to AppController.urlBase
 * with Volley. The reply becomes Document objects shown through a DocumentsAdapter. Tapping a row
 * calls getDocument, which POSTs GET_DOCUMENT with that row's orden and, on success, starts an
 * ACTION_VIEW intent for a file URL on the same server. Both requests share one ProgressDialog,
 * and most failures toast and finish the activity.
 */
package ralrodex.obrasnew2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ralrodex.obrasnew2.Tasks.VolleyTasks;

import ralrodex.obrasnew2.adapters.DocumentsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentosActivity extends AppCompatActivity {

	private final String TAG = DocumentosActivity.class.getSimpleName();
	private Toolbar toolbar;
	private ListView listDocuments;
	/**
	 * Created lazily by showProgressDialog. closeProgressDialog relies on it already existing,
	 * which holds because both requests call showProgressDialog before they are queued.
	 */
	private ProgressDialog progressDialog = null;
	private String codemp;
	private String projectId;
	private DocumentsAdapter documentsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ficha_documentos_adjuntos);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		//Recuperamos el idProyecto del intent
		codemp = getIntent().getStringExtra("codemp");
		projectId = getIntent().getStringExtra("numero_pedido");

		toolbar.setSubtitle(projectId);

		listDocuments = findViewById(R.id.listDocuments);
		listDocuments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is attached before the adapter exists. Rows only appear once
				// documentsAdapter is set on the list, so a click always finds it non-null.
				getDocument(documentsAdapter.getItem(position));
			}
		});

		getDocumentsInfo();
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	/**
	 * type false shows the saving text. type true shows message, or the default download text when
	 * message is empty. For example, getDocumentsInfo passes (true, "") and gets
	 * download_documents, while getDocument passes its own loading text.
	 */
	private void showProgressDialog(boolean type, String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle(getResources().getString(R.string.progress_dialog_title));
		if (!type) {
			progressDialog.setMessage(getResources().getString(R.string.saving_data));
		} else {
			if (message.isEmpty()) {
				progressDialog.setMessage(getResources().getString(R.string.download_documents));
			} else {
				progressDialog.setMessage(message);
			}
		}
		// The dialog is reused, so this avoids calling show on one that is already visible; only
		// its texts are updated.
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void closeProgressDialog() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void getDocumentsInfo() {
		// Without a connection, no request is made and the activity closes.
		if (!AppController.isInternetConnected(this)) {
			Toast.makeText(getApplicationContext(),
					"No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		showProgressDialog(true, "");

		String url = AppController.urlBase;

		Log.d(TAG, "URL GET_DOCUMENTS ---> " + url);

		StringRequest reqGetDocuments = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String responseBody) {

						try {
							// The first two characters of the body are dropped before JSON
							// parsing. A body shorter than two characters throws
							// StringIndexOutOfBoundsException, which the catch below handles.
							String json = responseBody.substring(2, responseBody.length());
							JSONObject jsonResponse = new JSONObject(json);

							if (jsonResponse.has("success")) {
								// The reply must contain success and it must equal 1. A missing
								// key or any other value leads to the error toast and finish.
								if (jsonResponse.optInt("success", 0) == 1) {

									JSONArray array = jsonResponse.getJSONArray("documents");
									List<Document> documents = new ArrayList<>();
									for (int i = 0; i < array.length(); i++) {
										JSONObject document = array.getJSONObject(i);
										Document doc = new Document();
										doc.setTipo(document.optString("tipo", ""));
										doc.setDescripcion(document.optString("descripcion", ""));
										doc.setExtension(document.optString("imagen_tipo", ""));
										// A missing orden becomes -1, which getDocument later
										// sends as a parameter and builds into the file name.
										doc.setOrden(document.optInt("orden", -1));
										documents.add(doc);
									}
									documentsAdapter = new DocumentsAdapter(DocumentosActivity.this, documents);
									listDocuments.setAdapter(documentsAdapter);
								} else {
									Toast.makeText(getApplicationContext(),
											"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
									finish();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
								finish();
							}

						} catch (JSONException | StringIndexOutOfBoundsException ex) {

							// Parse failures finish the activity without a toast. Execution still
							// reaches closeProgressDialog below.
							ex.printStackTrace();
							finish();
						}

						// Runs on every path out of the try, including after finish has been
						// called.
						closeProgressDialog();
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();

				Toast.makeText(getApplicationContext(),
						"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
				finish();

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// VolleyTasks builds the POST body from the action name, company code and project
				// number.
				return new VolleyTasks().params("GET_DOCUMENTS", codemp, projectId);
			}
		};

		AppController.getRequestQueue(this).add(reqGetDocuments);
	}

	private void getDocument(final Document document) {
		if (!AppController.isInternetConnected(this)) {
			Toast.makeText(getApplicationContext(),
					"No tienes conexión a internet.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		showProgressDialog(true, "Cargando documento...");

		String url = AppController.urlBase;

		Log.d(TAG, "URL GET_DOCUMENT ---> " + url);

		StringRequest reqGetDocuments = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String responseBody) {

						try {
							String json = responseBody.substring(2, responseBody.length());
							JSONObject jsonResponse = new JSONObject(json);

							// Closed before success is checked, unlike in getDocumentsInfo, so
							// every path below runs with the dialog already hidden.
							closeProgressDialog();
							if (jsonResponse.has("success")) {
								if (jsonResponse.optInt("success", 0) == 1) {

									// With codemp "01", projectId "P7", orden 3 and extension
									// "pdf", this gives OB_DOCU_01_P7_3.pdf. No field of the reply
									// is read beyond success.
									String documentName = "OB_DOCU_" + codemp + "_" + projectId + "_" + document.getOrden() + "." + document.getExtension();
									// Keeps the scheme and host of urlBase and replaces its path
									// with /tmp/docus_obra/ plus the name. encodedPath inserts the
									// name without escaping.
									Uri pdf = Uri.parse(AppController.urlBase).buildUpon().encodedPath("/tmp/docus_obra/" + documentName).build();
									Intent intent = new Intent(Intent.ACTION_VIEW, pdf);
									// The viewer app loads the file from this URL itself. This
									// request only confirms that the server succeeded.
									startActivity(intent);

								} else {
									Toast.makeText(getApplicationContext(),
											"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
									finish();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
								finish();
							}

						} catch (JSONException | StringIndexOutOfBoundsException ex) {

							ex.printStackTrace();
							closeProgressDialog();
							Toast.makeText(getApplicationContext(),
									"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();

				Toast.makeText(getApplicationContext(),
						"Se ha producido un error al obtener las horas. Vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
				finish();

			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new VolleyTasks().params("GET_DOCUMENT", codemp, projectId);
				// Adds the row's orden to the shared parameters so the request names the one
				// document to prepare.
				params.put("orden", String.valueOf(document.getOrden()));
				return params;
			}
		};

		AppController.getRequestQueue(this).add(reqGetDocuments);
	}
}
