/*
 * Drives MainActivity's capture loop through Robolectric's location manager. Without the
 * fine-location permission, the screen asks for it. With a GPS fix, it stores the coordinate once
 * and reports repeats each second until it is stopped. With no provider enabled, it offers the
 * location settings. Time is advanced by hand through the main looper, so the repeat interval is
 * tested without real waiting.
 */
package easy.port.locationtrack;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static easy.port.locationtrack.TestSupport.answerDialog;
import static easy.port.locationtrack.TestSupport.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the same LocationManager that LocationTrack obtains, so the providers
     * and last known fixes set here are what it reads.
     */
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void asksForLocationWhenNotGranted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void storesEachNewCoordinateEverySecondUntilStopped() {
        // The permission, an enabled GPS provider and a last known fix are all set before the
        // activity opens, so LocationTrack has a fix on its first reading.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(6.9271);
        location.setLongitude(79.8612);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        StaticData.Id = "101";
        StaticData.HippoNo = "H-07";
        // Session values that the stored row must carry.
        StaticData.LastTripId = 20260101090000L;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.btn).performClick();
        // Runs the first capture posted by the start button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Successfuly Insert", ShadowToast.getTextOfLatestToast());
        // One second later the same fix is captured again; insertLocationIfNew finds it and stores
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Data is Exist", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_stop).performClick();
        // The count is taken after stopping and then five more seconds pass. No new toast means
        // the repeating capture ended.
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(shown, ShadowToast.shownToastCount());
        // Exactly one row is expected, still N because no sync ran.
        assertEquals("101|H-07|20260101090000|6.9271|79.8612|N",
                rows(new LocalDataBase(app), "SELECT ecode, hippono, tripid, latitude, longitude, status FROM coordinate"));
    }

    @Test
    public void offersLocationSettingsWithoutAProvider() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With both providers off, LocationTrack has no fix.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Location is not enabled", answerDialog(DialogInterface.BUTTON_POSITIVE));
        // Confirming the dialog must fire the location settings intent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
