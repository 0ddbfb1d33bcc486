package easy.port.locationtrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import backend.BackendStandIn;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: the backend stand-in, waiting on background work, reading screens and tables. */
final class TestSupport {

    /** Starts the backend stand-in; the JVM's HTTP proxy settings send the app's backend calls to it. */
    static BackendStandIn startBackend() throws IOException {
        BackendStandIn backend = new BackendStandIn(0, "stubs/backend-data.properties");
        // These properties are JVM-wide and stay set for later tests in the same JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    /** AsyncTasks and the service run on real threads: runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition gets ten seconds; after that the assert fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Tasks that worker threads posted to the main looper run here, so the condition can
            // change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The rows of a query: fields joined by '|', rows by ';'. */
    static String rows(SQLiteOpenHelper helper, String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The separator comes first: two rows of two columns give "a|b;c|d", a SQL
                    // NULL appears as "null", and no rows give "".
                    out.append(i > 0 ? "|" : out.length() > 0 ? ";" : "").append(cursor.getString(i));
                }
            }
        }
        return out.toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Title of the latest dialog, answered with the given button (or left open for 0). */
    static String answerDialog(int button) {
        // A ClassCastException results if the latest dialog is not this AlertDialog type, and a
        // NullPointerException if no dialog was shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
        if (button != 0) {
            dialog.getButton(button).performClick();
            // Idling runs what the click posted before the title is returned.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return title;
    }
}
