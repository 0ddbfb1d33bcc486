/*
 * Covers the site select screen opened with a logged-in session. It shows the user, the synced
 * sites and the rest and breakdown buttons, and starts MyService. Starting a trip needs a
 * container size, the matching container numbers, a site, and neither rest nor breakdown in force.
 * Once confirmed, it stores the trip, stops the sync and opens EndTripActivity, whose end button
 * completes only that trip and reopens this screen. Rest, breakdown and logout each go through a
 * confirmation dialog, and the background colour follows the hippo state.
 */
package easy.port.locationtrack;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static easy.port.locationtrack.TestSupport.answerDialog;
import static easy.port.locationtrack.TestSupport.rows;
import static easy.port.locationtrack.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SiteSelectActivityTest {
    /**
     * The activity uses the same trip database, so setup rows are visible to it and its writes can
     * be read back.
     */
    private final TripDetailsDataBase db = new TripDetailsDataBase(RuntimeEnvironment.getApplication());
    private SiteSelectActivity activity;

    @Before
    public void logInAndOpen() {
        // Two sites with ids 1 and 2 are written before the screen opens, so its spinner lists
        // them.
        ArrayList<site> sites = new ArrayList<>();
        for (String name : new String[]{"North Gate", "Berth 4"}) {
            site site = new site();
            site.id = sites.size() + 1;
            site.Name = name;
            sites.add(site);
        }
        db.insertSites(sites);
        // Session values that the screen displays and stamps on the rows it writes.
        StaticData.Id = "101";
        StaticData.HippoNo = "H-07";
        StaticData.FullName = "Ravi Kumar";
        StaticData.PassId = "P1001";
        activity = Robolectric.setupActivity(SiteSelectActivity.class);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the root layout's colour. This works only while the background is a ColorDrawable;
     * otherwise the cast fails.
     */
    private int background() {
        return ((ColorDrawable) activity.rl.getBackground()).getColor();
    }

    /**
     * A size of 0 skips the radio click and leaves no container size chosen. The helper then
     * presses start and confirms the dialog. The input checks come after that confirmation.
     */
    private void startTrip(int size, String container1) {
        if (size != 0) {
            activity.findViewById(size).performClick();
        }
        ((EditText) activity.findViewById(R.id.et_cointainer_one)).setText(container1);
        activity.btn_ts.performClick();
        assertEquals("Start Trip?", answerDialog(BUTTON_POSITIVE));
    }

    @Test
    public void showsUserSitesAndStateAndStartsSync() {
        assertEquals("Ravi Kumar", text(activity, R.id.tv_user_Dtls));
        assertEquals("Pass Id: P1001", text(activity, R.id.tv_user_Dtls2));
        assertEquals(2, activity.spinner1.getCount());
        assertEquals("Berth 4", activity.spinner1.getItemAtPosition(1));
        assertEquals("REST|BREAKDOWN", activity.iv_reset_time.getText() + "|" + activity.iv_break_down.getText());
        assertEquals(ContextCompat.getColor(activity, R.color.background), background());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Back is swallowed, so the screen must stay open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sizeRadiosShowTheirContainerFields() {
        assertFalse(shown(R.id.et_cointainer_one) || shown(R.id.et_cointainer_two));
        // The radio_y size shows both container fields; radio_n shows only the first.
        activity.findViewById(R.id.radio_y).performClick();
        assertTrue(shown(R.id.tv_cointainer_one) && shown(R.id.et_cointainer_one) && shown(R.id.tv_cointainer_two) && shown(R.id.et_cointainer_two));
        activity.findViewById(R.id.radio_n).performClick();
        assertTrue(shown(R.id.tv_cointainer_one) && shown(R.id.et_cointainer_one));
        assertFalse(shown(R.id.tv_cointainer_two) || shown(R.id.et_cointainer_two));
    }

    @Test
    public void startTripWritesTheTripAndOpensEndTrip() {
        // Index 1 selects Berth 4 as the starting site.
        activity.spinner1.setSelection(1);
        ((EditText) activity.findViewById(R.id.et_cointainer_two)).setText("tclu7654321");
        // Lower-case container numbers are entered to check they are stored in upper case; radio_y
        // is stored as container type 20.
        startTrip(R.id.radio_y, "msku1234567");

        // the trip id is the start time as a number
        assertEquals(StaticData.LastTripId + "|101|H-07|Berth 4|20|MSKU1234567|TCLU7654321|N|" + StaticData.LastTripId,
                rows(db, "SELECT tripid, ecode, hippono, fromsite, conttype, contdesc1, contdesc2, status,"
                        + " replace(replace(replace(tripstrdtime, '-', ''), ' ', ''), ':', '') FROM tripDetails"));
        // A confirmed trip opens EndTripActivity and stops the sync service.
        assertEquals(EndTripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startTripRefusesMissingInputsAndRestOrBreakdown() {
        // The checks come in a fixed order after confirmation: size, then container numbers, then
        // site. Each refusal is read from its dialog.
        startTrip(0, "");
        assertEquals("Select a container size", answerDialog(0));
        // With both fields showing, a blank first field and an empty second one count as missing.
        startTrip(R.id.radio_y, " ");
        assertEquals("Please Enter Container1 or Container2", answerDialog(0));
        ((EditText) activity.findViewById(R.id.et_cointainer_two)).setText("TCLU7654321");
        // With one field showing, the first field is required even though the second is filled.
        startTrip(R.id.radio_n, "");
        assertEquals("Please Enter Container1", answerDialog(0));
        // The site table is emptied and the screen reopened, so the spinner has no entries.
        db.getWritableDatabase().delete("sitename", null, null);
        activity = Robolectric.setupActivity(SiteSelectActivity.class);
        startTrip(R.id.radio_n, "MSKU1234567");
        assertEquals("Select a site", answerDialog(0));

        // In the rest or breakdown state, the start button is refused with a toast instead.
        activity.setHippoState("REST", "");
        activity.btn_ts.performClick();
        assertEquals("Enable Hippo/Resume Work", ShadowToast.getTextOfLatestToast());
        activity.setHippoState("RESUME WORK", "");
        activity.setHippoState("", "BREAKDOWN");
        // Cleared so the second check cannot pass on the first toast.
        ShadowToast.reset();
        activity.btn_ts.performClick();
        assertEquals("Enable Hippo/Resume Work", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(db, "SELECT id FROM tripDetails"));
        // No refusal may stop MyService.
        assertNull("the sync service keeps running", shadowOf(activity).getNextStoppedService());
    }

    /**
     * Presses a state button, confirms its dialog, and checks the new label, the stored HippoState
     * flag and the background colour.
     */
    private void toggle(View button, String title, String newLabel, String property, String value, int colour) {
        button.performClick();
        assertEquals(title, answerDialog(BUTTON_POSITIVE));
        assertEquals(newLabel, ((Button) button).getText().toString());
        assertEquals(value, rows(db, "SELECT value FROM HippoState WHERE property = '" + property + "'"));
        assertEquals(ContextCompat.getColor(activity, colour), background());
    }

    @Test
    public void restAndResumeWork() {
        toggle(activity.iv_reset_time, "Take Rest ?", "RESUME WORK", "rest", "Y", R.color.rest);
        toggle(activity.iv_reset_time, "Resume Work?", "REST", "rest", "N", R.color.background);
        // Each toggle logs one HippoHist row with status N, in the order of the presses.
        assertEquals("101|H-07|REST|N;101|H-07|RESUME WORK|N", rows(db, "SELECT ecode, hippono, logtype, status FROM HippoHist"));
    }

    @Test
    public void breakdownAndResumeHippo() {
        toggle(activity.iv_break_down, "Mark Breakdown ?", "RESUME HIPPO", "breakdown", "Y", R.color.breakdown);
        toggle(activity.iv_break_down, "Resume Hippo?", "BREAKDOWN", "breakdown", "N", R.color.background);
        assertEquals("BREAKDOWN;RESUME HIPPO", rows(db, "SELECT logtype FROM HippoHist"));
    }

    @Test
    public void logOutLogsAndResetsTheSession() {
        // Logging out records LOGOUT, empties the four session fields and returns to login.
        activity.iv_logout.performClick();
        assertEquals("Log out?", answerDialog(BUTTON_POSITIVE));
        assertEquals("101|H-07|LOGOUT", rows(db, "SELECT ecode, hippono, logtype FROM UserHist"));
        assertEquals("|||", StaticData.Id + "|" + StaticData.HippoNo + "|" + StaticData.FullName + "|" + StaticData.PassId);
        assertEquals(LogInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endTripSetsDestinationAndEndTimeOfThatTripOnly() {
        // An older trip of the same user with no destination proves that the end button touches
        // only the trip just started.
        db.getWritableDatabase().execSQL("INSERT INTO tripDetails (tripid, ecode, hippono, fromsite, status) VALUES (20260101080000, '101', 'H-07', 'North Gate', 'N')");
        activity.spinner1.setSelection(0);
        startTrip(R.id.radio_n, "MSKU1234567");
        EndTripActivity endTrip = Robolectric.setupActivity(EndTripActivity.class);
        // Index 1 is Berth 4, the destination.
        endTrip.spinner_to_site.setSelection(1);
        endTrip.findViewById(R.id.btn_end_trip).performClick();

        // The old trip keeps a null destination and end time, and coalesce turns the null
        // comparison into 0. The new trip's end time must not be earlier than its start.
        assertEquals("20260101080000|null|0;" + StaticData.LastTripId + "|Berth 4|1",
                rows(db, "SELECT tripid, tosite, coalesce(tripendtime >= tripstrdtime, 0) FROM tripDetails ORDER BY id"));
        Intent next = shadowOf(endTrip).getNextStartedActivity();
        assertEquals(SiteSelectActivity.class.getName(), next.getComponent().getClassName());
        // Checks that the restart carries the flag that clears the activities above site select.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(endTrip.isFinishing());
    }
}
