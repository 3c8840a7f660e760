/*
 * Loads, edits and saves a project's dividend figures (antenas, bloques, viviendas, otros). For
 * MULTICABECERA installations it also keeps a list of cabecera/vivienda pairs. onCreate reads the
 * intent extras, builds the reusable dialog and looks up the four fields in setDialogConfig. It
 * then has VolleyCabecerasTasks fill the adapter and the four EditTexts from the server. One
 * Dialog serves both adding and editing a cabecera: the click listeners set modeEdit and
 * currentPosition before showDividendoDialog, and these two fields decide which request Accept
 * sends and which row Delete targets. The four figures are sent from the toolbar save item.
 */
package ralrodex.obrasnew2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ralrodex.obrasnew2.Tasks.VolleyCabecerasTasks;
import ralrodex.obrasnew2.adapters.CabecerasAdapter;

public class DividendoProyectoActivity extends AppCompatActivity {

	private Toolbar                  toolbar;
	private ListView                 listView;
	private TextView                 titleHead;
	private EditText                 etAntenas;
	private EditText                 etBloques;
	private EditText                 etViviendas;
	private EditText                 etOtros;
	private String                   projectId;
	private String                   tipoInst;
	private String                   proyecto;
	private ImageView                addCabecera;
	private CabecerasAdapter         adapter;
	private Dialog                   dialogPersonalizado = null;
	private Button                   btnDialogAccept;
	private Button                   btnDialogDescart;
	private Button                   btnDialogDelete;
	private boolean                  modeEdit            = false;
	private EditText                 nVivienda;
	private EditText                 nCabecera;
	private TextView                 titleDialog;
	private int                      currentPosition     = 0;
	/**
	 * Static, so it outlives this activity and is shared with CabecerasAdapter. Positions from
	 * list clicks index straight into it, and the dialog reads its rows by currentPosition.
	 */
	public static List<MultiCabeceras> list                = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ficha_dividendo);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Must run before getDividendo, because it assigns etAntenas, etBloques, etViviendas and
		// etOtros; before this call those fields are still null. It must also run before
		// getButtonActions, which attaches listeners to the dialog buttons created here.
		setDialogConfig();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		//Recuperamos el idProyecto del intent
		projectId = getIntent().getStringExtra("numero_pedido");
		tipoInst = getIntent().getStringExtra("tipo_inst");
		proyecto = getIntent().getStringExtra("codemp");

		toolbar.setTitle(getResources().getString(R.string.dividendo));

		listView = findViewById(R.id.listaCabeceras);
		addCabecera = findViewById(R.id.btnAddCabecera);
		titleHead = findViewById(R.id.txtMulticabecera);

		// Only this branch creates the adapter and shows the list, title and add button. For any
		// other type, adapter stays null.
		if (tipoInst.equalsIgnoreCase("MULTICABECERA")) {
			toolbar.setSubtitle(projectId + "(" + tipoInst + ")");
			adapter = new CabecerasAdapter(this, list);
			listView.setAdapter(adapter);

			listView.setVisibility(View.VISIBLE);
			titleHead.setVisibility(View.VISIBLE);
			addCabecera.setVisibility(View.VISIBLE);

			VolleyCabecerasTasks cabeceras = new VolleyCabecerasTasks();
			cabeceras.getCabeceras(this, adapter, proyecto, projectId);
		} else {
			toolbar.setSubtitle(projectId);
			listView.setVisibility(View.GONE);
			titleHead.setVisibility(View.GONE);
			addCabecera.setVisibility(View.GONE);
		}
		// Runs for every installation type, so in the non-MULTICABECERA case the adapter passed
		// here is null.
		VolleyCabecerasTasks dividendoTasks = new VolleyCabecerasTasks();
		dividendoTasks.getDividendo(this, adapter, proyecto, projectId, etAntenas, etBloques, etViviendas, etOtros);

		getButtonActions();
	}

	/**
	 * The parameter shadows the field and is stored only in edit mode. In new mode the field keeps
	 * whatever row was last edited.
	 */
	private void showDividendoDialog(int currentPosition) {
		if (modeEdit) {
			dialogPersonalizado.show();
			btnDialogDelete.setVisibility(View.VISIBLE);
			this.currentPosition = currentPosition;
			// Locked while editing, so the cabecera number sent to editCabeceras is the one loaded
			// from the list row, and only the vivienda value can change.
			nCabecera.setEnabled(false);
			nVivienda.setText(String.valueOf(list.get(this.currentPosition).getVivienda()));
			nCabecera.setText(String.valueOf(list.get(this.currentPosition).getCabecera()));
			titleDialog.setText("EDITAR");
		} else {
			nCabecera.setText("");
			nVivienda.setText("");
			btnDialogDelete.setVisibility(View.GONE);
			titleDialog.setText("NUEVO");
			dialogPersonalizado.show();
			nCabecera.setEnabled(true);
		}
	}

	private void setDialogConfig() {
		dialogPersonalizado = new Dialog(this);
		dialogPersonalizado.setContentView(R.layout.dialog_addedit_cabecera);
		titleDialog = dialogPersonalizado.findViewById(R.id.dialogTitle);
		btnDialogAccept = dialogPersonalizado.findViewById(R.id.btnDialogAceptar);
		btnDialogDescart = dialogPersonalizado.findViewById(R.id.btnDialogDescartar);
		btnDialogDelete = dialogPersonalizado.findViewById(R.id.btnCabeceraDelete);

		nVivienda = dialogPersonalizado.findViewById(R.id.nDialogVivenda);
		nCabecera = dialogPersonalizado.findViewById(R.id.nDialogCabecera);

		etAntenas = findViewById(R.id.etDividendoAntenas);
		etBloques = findViewById(R.id.edDividendoBloques);
		etViviendas = findViewById(R.id.etDividendoViviendas);
		etOtros = findViewById(R.id.etDivivendoOtros);
	}

	private void getButtonActions(){
		btnDialogAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is not dismissed here. It is handed to the task together with the
				// adapter, so an invalid form leaves the dialog open with its toast.
				if (isCabeceraFormCorrect()) {
					if (modeEdit) {
						VolleyCabecerasTasks cabecerasTasks = new VolleyCabecerasTasks();
						cabecerasTasks.editCabeceras(nCabecera.getText().toString(),
									nVivienda.getText().toString(),
									DividendoProyectoActivity.this, dialogPersonalizado, adapter, proyecto, projectId);
					} else {
						VolleyCabecerasTasks cabecerasTasks = new VolleyCabecerasTasks();
						cabecerasTasks.insertCabeceras(nCabecera.getText().toString(),
									nVivienda.getText().toString(),
									DividendoProyectoActivity.this, dialogPersonalizado, adapter, proyecto, projectId);
					}
				}
			}
		});

		btnDialogDescart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogPersonalizado.dismiss();
			}
		});

		addCabecera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				modeEdit=false;
				showDividendoDialog(0);
			}
		});

		btnDialogDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VolleyCabecerasTasks cabecerasTasks = new VolleyCabecerasTasks();
				// Delete is visible only in edit mode, so currentPosition here is the row that was
				// tapped to open the dialog.
				cabecerasTasks.deleteCabeceras(proyecto, DividendoProyectoActivity.this, projectId,
							String.valueOf(list.get(currentPosition).getCabecera()),
							adapter);
				// Dismissed right after the request is queued, without waiting for its result.
				dialogPersonalizado.dismiss();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				modeEdit=true;
				showDividendoDialog(position);
			}
		});
	}

	/**
	 * Both fields must hold non-blank text, and then both parsed values must be non-zero. For
	 * example, vivienda "12" with cabecera "0" passes the blank checks and then fails with the
	 * "different from 0" toast.
	 */
	private boolean isCabeceraFormCorrect() {

		if (nVivienda.getText() == null || nVivienda.getText().toString().trim().isEmpty()) {
			Toast.makeText(DividendoProyectoActivity.this,
				"Faltan campos por rellenar", Toast.LENGTH_SHORT).show();
			return false;
		}

		if (nCabecera.getText() == null || nCabecera.getText().toString().trim().isEmpty()) {
			Toast.makeText(DividendoProyectoActivity.this,
				"Faltan campos por rellenar", Toast.LENGTH_SHORT).show();
			return false;
		}

		int num1 = Integer.parseInt(nVivienda.getText().toString());
		int num2 = Integer.parseInt(nCabecera.getText().toString());

		if (num1 == 0 || num2 == 0) {
			Toast.makeText(DividendoProyectoActivity.this,
				"Introduce un valor diferente a 0", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_upload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Both save and home still fall through to super.onOptionsItemSelected, whose result is
		// returned.
		switch (id) {
			case R.id.save:
				sendDividendo();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The raw text of the four fields is sent unparsed. A blank field triggers a single long toast
	 * and no request.
	 */
	private void sendDividendo() {
		if (isDividendoFormCorrect()) {
			String antenas = etAntenas.getText().toString();
			String bloques = etBloques.getText().toString();
			String viviendas = etViviendas.getText().toString();
			String otros = etOtros.getText().toString();
			VolleyCabecerasTasks cabecerasTasks = new VolleyCabecerasTasks();
			cabecerasTasks.updateDividendo(antenas, bloques, viviendas, otros, this, proyecto, projectId);
		} else {
			Toast.makeText(this,
					   "Faltan campos por rellenar", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each of the four fields must contain something other than whitespace. Unlike the cabecera
	 * form, zero and non-numeric text are not rejected here.
	 */
	private boolean isDividendoFormCorrect() {
		if (etAntenas.getText().toString().trim().isEmpty()) {
			return false;
		}
		if (etBloques.getText().toString().trim().isEmpty()) {
			return false;
		}
		if (etViviendas.getText().toString().trim().isEmpty()) {
			return false;
		}

		if (etOtros.getText().toString().trim().isEmpty()) {
			return false;
		}

		return true;
	}
}
