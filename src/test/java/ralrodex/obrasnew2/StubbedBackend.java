package ralrodex.obrasnew2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

// Each test runs against a fresh backend stand-in on a free port, logged in as its sample user
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedBackend {

    // A password with characters that a query string reserves, as a user may choose
    protected static final String PASSWORD = "obras 2024&+#";
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(0);
        AppController.urlBase = backend.url();
        AppController.user = "tecnico";
        sql("UPDATE USUARIOS SET PASSWD = '" + PASSWORD + "'");
        AppController.password = PASSWORD;
        // the emulated device gets the ANDROID_ID that every device has; the app reads it as at login
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e7b5d4081");
        AppController.setIMEINumber(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    // Runs the main looper until the replies that the condition waits for have arrived
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void sql(String statement) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:obras")) {
            db.createStatement().execute(statement);
        }
    }

    // How many rows the query finds in the stand-in's database
    protected int count(String query) {
        try {
            return backend.query(query).length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The first column of the query's first row
    protected Object value(String query) throws Exception {
        JSONObject row = backend.query(query).getJSONObject(0);
        return row.get(row.keys().next());
    }
}
