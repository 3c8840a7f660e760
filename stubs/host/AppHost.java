/*
 * Stand-in for the device the app runs on: it runs the app under Robolectric. It starts the backend stand-in,
 * gives the emulated device an ANDROID_ID, as every device has, opens the launcher activity (LoginActivity) and
 * prints the texts on its screen; run with native graphics (-Drobolectric.graphicsMode=NATIVE, x86_64 only), it
 * also writes a picture of the screen to target/login.png.
 * Run: mvn -q test -Dtest=AppHost
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import backend.BackendStub;
import ralrodex.obrasnew2.AppController;
import ralrodex.obrasnew2.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start(0);
        AppController.urlBase = backend.url();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1e7b5d4081");
        System.out.println("Backend stand-in on " + backend.url());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/login.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: target/login.png");
        }
        backend.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
                    + (((TextView) view).getHint() != null ? " [" + ((TextView) view).getHint() + "]" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
