/*
 * Runs the app as its start command: it reads the quavinor_server string resource, starts the
 * cloud stub on that URL's port, resolves and launches the launcher activity, renders its decor
 * view to target/start/first-screen.png and prints the visible texts. The stub is stopped in
 * finally even when launching or drawing fails.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.test2025.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cloud.CloudStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric, the app's host here, creates Myapp and the
 * manifest's launcher activity while the cloud stand-in listens where the app's server setting
 * points. It saves target/start/first-screen.png and prints the texts on that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.quavinor_server);
        // The port comes from the app's own setting, so the app's requests reach this stub.
        CloudStub cloud = CloudStub.start(Uri.parse(server).getPort());
        try {
            System.out.println("Cloud stand-in: " + cloud.url() + " (app setting quavinor_server = " + server + ")");
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launcher class is taken from the launch intent rather than named here, so it
            // follows the manifest.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs posted main-thread work so the first screen is drawn before the capture.
            shadowOf(Looper.getMainLooper()).idle();

            View root = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size under the 360×640 dp xhdpi
            // qualifiers.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/start/first-screen.png");
            // mkdirs creates target/start when it is missing.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }

            System.out.println("Started " + launcher.getSimpleName() + "; screenshot " + png.getAbsolutePath());
            System.out.println("Texts on the screen:");
            printTexts(root);
        } finally {
            cloud.stop();
        }
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to the hint, so empty input fields still print what they
            // ask for.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println("  " + s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
