package ralrodex.obrasnew2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    private static DialogInterface dialog;
    private EditText etUsername, etPassword;
    private String password;
    private String user;
    private String canEnter;
    private Button btnLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            checkPermissions();
        } else {
            AppController.setIMEINumber(getApplicationContext());
        }

        TextView textView = findViewById(R.id.versiontextView);
        // Mostramos la versión de la app
        textView.setText("v " + AppController.version);

        etUsername = findViewById(R.id.editTextEmail);
        etPassword = findViewById(R.id.editTextPassword);

        //si no se ha cerrado sesión se obtienen los datos
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        user = settings.getString("user", "");
        password = settings.getString("password", "");

        //si ya hay datos guardados de login y hay internet se intenta el logueo, sino le dejo loguearse
        if (!user.isEmpty() && !password.isEmpty() && AppController.isInternetConnected(getApplicationContext())) {
            etUsername.setText(user);
            etPassword.setText(password);

            new startLogin().execute();
        }

        // OnClickListener boton ACCEDER
        btnLogin = findViewById(R.id.buttonLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //quito espacios en el nombre por si las moscas
                user = etUsername.getText().toString().trim();
                password = etPassword.getText().toString();

                //se comprueba que haya internet
                if (AppController.isInternetConnected(getApplicationContext()))
                    new startLogin().execute();
                else showAlertDialog(LoginActivity.this, "Sin conexión a Internet", "No hay conexión a Internet.", false);
            }
        });
    }




    private class startLogin extends AsyncTask<URL, Integer, Long> {

        private ProgressDialog pDialog = new ProgressDialog(LoginActivity.this);

        protected void onPreExecute() {
            pDialog.setMessage("Cargando....");
            pDialog.show();
            pDialog.setCancelable(false);
        }

        protected Long doInBackground(URL... urls) {
            try{
                String query = "ope=CONNECT&user=" + Uri.encode(user)
                        + "&passwd=" + Uri.encode(password)
                        + "&imei=" + Uri.encode(AppController.imei);

                canEnter = AppController.executeURL(AppController.urlBase, query);
                canEnter = canEnter.trim();

            } catch (Exception e) {
                e.printStackTrace();
                // Mismo formato que la respuesta: código de dos caracteres y el mensaje
                canEnter = "01No se ha podido conectar con el servidor.";
            }
            return null;
        }

        @SuppressWarnings("unused")
        protected void onPostExecute(Long result) {
            try {
                attemptLogin();

            } catch (Exception e) {
                e.printStackTrace();
            }
            pDialog.hide();
            pDialog.cancel();

        }
    }

    //Metodo para permisos de android 6.0 e superior.
    private void checkPermissions() {
        int permissionCheckPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCheckCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        List<String> permisos = new ArrayList<>();
        if (permissionCheckWrite != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckPhone != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.READ_PHONE_STATE);
        if (permissionCheckCamera != PackageManager.PERMISSION_GRANTED)
            permisos.add(Manifest.permission.CAMERA);

        //Se le piden permisos al usuario
        if (!permisos.isEmpty()) {
            String a[] = new String[permisos.size()];
            for (int i = 0; i < permisos.size(); i++) a[i] = permisos.get(i);

            ActivityCompat.requestPermissions(this,
                    a,
                    1);
        }

        //Le asigno, o intento asignarle el imei al usuario
        AppController.setIMEINumber(getApplicationContext());
    }

    //Metodo para recoger la respuesta a los permisos de android 6.0 e superior.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                int phone = Arrays.asList(permissions).indexOf(Manifest.permission.READ_PHONE_STATE);
                if (phone >= 0 && grantResults.length > phone
                        && grantResults[phone] == PackageManager.PERMISSION_GRANTED) {

                    //Le asigno, o intento asignarle el imei al usuario
                    AppController.setIMEINumber(getApplicationContext());
                }
            }
        }
    }


    protected void loginSuccessful()
    {
        try {
            dialog.cancel();
            dialog.dismiss();
        } catch(Exception ignored) {}

        // Guardar los datos en las preferencias
        AppController.saveLoginData(getApplicationContext(), user, password);

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void loginUnSuccessful(String message){
        try {
            dialog.cancel();
            dialog.dismiss();
        } catch(Exception ignored) { }

        // Algo falló
        showAlertDialog(LoginActivity.this, "Error login",message, false);
    }

    public void attemptLogin()
    {
        boolean cancel = false;
        String email = etUsername.getText().toString();

        View focusView = null;

        // Se comprueba que se pueda entrar mirando que los datos estén bien
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            etPassword.setError("Contraseña no válida");
            focusView = etPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            etUsername.setError("Error en email");
            focusView = etUsername;
            cancel = true;
        }

        //Se comprueban los datos de la activity de login
        if(!canEnter.equalsIgnoreCase("00")){
            cancel = true;
            loginUnSuccessful(canEnter.substring(2));
        }

        // Si se salta algun dato de "cancel", se va al campo de "focusView" para remarcar el dato erróneo
        if (cancel) {
            if (focusView != null)
                focusView.requestFocus();
            return;
        }
        else
        {
            loginSuccessful();
        }
    }

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }
}
