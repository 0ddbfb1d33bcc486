/*
 * Checks the login screen against a backend started fresh for each test. Opening the screen must
 * show the newest hippo number, download the site and user lists into the trip database and start
 * MyService. An active user's correct credentials then open site select. Every failure shows the
 * same toast and records no history. Each test first waits for the users table to fill, because
 * the list sync finishes asynchronously.
 */
package easy.port.locationtrack;

import static easy.port.locationtrack.TestSupport.rows;
import static easy.port.locationtrack.TestSupport.text;
import static easy.port.locationtrack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {
    private BackendStandIn backend;
    /**
     * The activity uses the same trip database, so the rows the screen writes can be read back
     * here.
     */
    private final TripDetailsDataBase db = new TripDetailsDataBase(RuntimeEnvironment.getApplication());

    /** The host's part: the platform gives a text toast its text view for apps that target 29 or lower. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Builds the toast as Robolectric would, then attaches the platform notification
            // layout so that it has a view, as a real text toast does.
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(LayoutInflater.from(context).inflate(
                    Resources.getSystem().getIdentifier("transient_notification", "layout", "android"), null));
            return toast;
        }
    }

    @Before
    public void startBackend() throws Exception {
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Every test starts here. setupActivity runs onCreate, which starts the list download, and the
     * wait ends once at least one user row exists.
     */
    private LogInActivity openAfterListSync() throws InterruptedException {
        LogInActivity activity = Robolectric.setupActivity(LogInActivity.class);
        waitFor(() -> !rows(db, "SELECT UName FROM users").isEmpty());
        return activity;
    }

    private static void logIn(LogInActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.et_userId)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void opensWithLatestHippoNoAndSyncsSitesAndUsers() throws Exception {
        // Two numbers are inserted, so the screen must pick the later insertion, H-07, and not the
        // first.
        new HippoNoDataBase(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO hippodtls (HIPPONO) VALUES ('H-01'), ('H-07')");
        LogInActivity activity = openAfterListSync();

        assertEquals("Hippo No: H-07", text(activity, R.id.tv_hippoNo));
        assertEquals("1|North Gate;2|Berth 4;3|Rail Yard", rows(db, "SELECT siteid, Name FROM sitename"));
        // Rows are expected as ';'-joined rows of '|'-joined columns. The last column holds 1 for
        // the active user and 0 for the inactive one, whose login the failure test tries.
        assertEquals("101|P1001|Ravi Kumar|ravi|ravi123|1;102|P1002|Old Driver|old|old123|0", rows(db, "SELECT * FROM users"));
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void activeUserLogsInAndOpensSiteSelect() throws Exception {
        LogInActivity activity = openAfterListSync();
        logIn(activity, "ravi", "ravi123");
        // The credential check finishes asynchronously, so the test waits until the activity
        // finishes itself.
        waitFor(activity::isFinishing);

        // A successful login leaves the user's id, user name, full name and pass id in StaticData
        // for later screens.
        assertEquals("101|P1001|Ravi Kumar|P1001", StaticData.Id + "|" + StaticData.UserName + "|" + StaticData.FullName + "|" + StaticData.PassId);
        assertEquals("101|LOGIN", rows(db, "SELECT ecode, logtype FROM UserHist"));
        assertEquals(SiteSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = TextToast.class)
    public void wrongPasswordEmptyFieldsAndInactiveUserFail() throws Exception {
        LogInActivity activity = openAfterListSync();
        // Tries a wrong password, empty fields and an inactive account, in that order, on one
        // screen.
        String[][] attempts = {{"ravi", "wrong"}, {"", ""}, {"old", "old123"}};
        for (int i = 0; i < attempts.length; i++) {
            logIn(activity, attempts[i][0], attempts[i][1]);
            // Toasts add up across attempts, so attempt i waits for i+1 toasts in total. The copy
            // into shown is needed because a lambda can only capture an effectively final local.
            int shown = i + 1;
            waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(activity.isFinishing());
        // No failed attempt may write a LOGIN row.
        assertEquals("", rows(db, "SELECT logtype FROM UserHist"));
    }
}
