/*
 * Boots the app inside the JVM the way the device launcher would, then records its first screen.
 * The launcher activity is looked up from the manifest rather than named, so the run follows
 * whatever activity the manifest declares. The test waits for the users table to fill before it
 * reads the screen, because that marks the first backend sync as done. The view tree is printed
 * and drawn to a bitmap, and the backend is stopped even when a step fails.
 */
package easy.port.locationtrack;

import static easy.port.locationtrack.TestSupport.rows;
import static easy.port.locationtrack.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the backend stand-in, then the manifest's
 * launcher activity as Android launches it. Prints what the screen shows and saves it as a PNG.
 * Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = TestSupport.startBackend();
        try {
            // Matches the launcher intent filter within this app's package only; get(0) takes the
            // first match.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo;
            // setup() drives the activity through create, start and resume. The intent carries the
            // resolved class name, as a real launch would.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class),
                    launch.setClassName(launcher.packageName, launcher.name)).setup().get();
            TripDetailsDataBase db = new TripDetailsDataBase(activity);
            waitFor(() -> !rows(db, "SELECT UName FROM users").isEmpty());
            System.out.println("Screen of " + launcher.name + ":");
            View screen = activity.getWindow().getDecorView();
            print(screen);
            System.out.println("Sites synced: " + rows(db, "SELECT Name FROM sitename"));

            // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target folder must exist there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/screen.png");
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        // Only shown text views are printed, and that includes subclasses such as buttons and edit
        // fields. An empty one prints its hint in square brackets instead of its text.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
