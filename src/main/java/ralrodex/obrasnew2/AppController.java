/*
 * Holds app-wide state shared by every screen: the server address read from resources at startup,
 * the logged-in user's credentials, a device identifier and one lazily created Volley queue.
 * Android runs onCreate before any activity, so urlBase is set before request code reads it.
 * saveLoginData sets the credentials and logout clears them, while the request parameter builders
 * read these static fields directly. It also sets Fresco to decode and transcode images in Java
 * only, and offers a blocking form POST helper apart from the Volley queue.
 */
package ralrodex.obrasnew2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class AppController extends Application {

    public static final String NAME_SP_PROYECT = "proyecto";
    public static final String version = "1.0";
    /**
     * Set in onCreate from the url_base string resource; null until then.
     */
    public static String urlBase;
    public static String user = "";
    public static String password = "";
    /**
     * Filled by setIMEINumber and sent as the imei parameter of every request built by
     * VolleyTasks.params; stays empty until that call.
     */
    public static String imei = "";
    public static ArrayList<String> types = new ArrayList<>();
    /**
     * Created by the first getRequestQueue call and reused afterwards.
     */
    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        urlBase = getString(R.string.url_base);
        // Canal de imágenes solo en Java: no necesita las librerías nativas de Fresco
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }

    /**
     * Returns false when there is no active network; each caller decides whether to abort.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Envía los parámetros (ya codificados) por POST y lee la respuesta línea a línea, cada una precedida de un espacio
    public static String executeURL(String url, String params) throws Exception {
        // Blocking: it connects and waits for the reply synchronously, so it must not run on the
        // main thread; doOutput makes the connection send a POST.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setReadTimeout(35000);
        conn.setConnectTimeout(35000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            // Line breaks are dropped, so a two-line reply "a" and "b" comes back as " a b".
            while ((line = br.readLine()) != null) {
                sb.append(" ");
                sb.append(line);
            }
        }
        return sb.toString();
    }

    // El IMEI identifica el dispositivo; sin permiso se usa el ANDROID_ID
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static void setIMEINumber(Context context) {
        // getDeviceId throws SecurityException without the phone-state permission; the catch turns
        // that into null so the fallback below applies.
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            imei = null;
        }
        // Covers both a null from getDeviceId and the permission failure above.
        if (imei == null)
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Updates the in-memory fields first so requests built right away use them, then writes the
     * prefs file asynchronously through apply.
     */
    public static void saveLoginData(Context context, String user, String password) {
        AppController.user = user;
        AppController.password = password;
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("user", user).putString("password", password).apply();
    }

    /**
     * Clears both the memory fields and the stored copy, so a later read of prefs finds no user.
     */
    public static void logout(Context context) {
        user = "";
        password = "";
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.remove("user").remove("password").apply();
    }

    public static RequestQueue getRequestQueue(Context context) {
        // Uses the application context so the queue does not keep a reference to whichever
        // activity first asked for it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }
}
