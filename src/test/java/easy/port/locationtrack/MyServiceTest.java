/*
 * Exercises MyService's upload loop against a local backend. pendingRows seeds each local table
 * with rows marked N, and the service is started through its controller. The tests then check
 * which rows reach the backend pages and which are deleted locally afterwards. One test also
 * checks that destroying the service ends its worker looper thread. The other starts with the
 * backend already stopped and expects every row to stay unsent.
 */
package easy.port.locationtrack;

import static easy.port.locationtrack.TestSupport.rows;
import static easy.port.locationtrack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Looper;

import backend.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TripDetailsDataBase db = new TripDetailsDataBase(app);
    private final LocalDataBase locations = new LocalDataBase(app);

    /** An ended trip, a trip still running, a coordinate and one row of each history. */
    @Before
    public void pendingRows() {
        StaticData.Id = "101";
        StaticData.HippoNo = "H-07";
        // The first trip has ended, with a destination and an end time, and its fields hold '&',
        // quotes and a slash to check that they survive the request. The second trip is still
        // running and has no destination.
        db.getWritableDatabase().execSQL("INSERT INTO tripDetails (tripid, ecode, hippono, fromsite, tripstrdtime, conttype, contdesc1, contdesc2, tosite, tripendtime, status)"
                + " VALUES (20260101080000, '101', 'H-07', 'Gate 2 & 3', '2026-01-01 08:00:00', '20', 'MSKU1234567 \"REEFER\"', '', 'Berth 4', '2026-01-01 08:40:00', 'N'),"
                + " (20260101090000, '101', 'H-07', 'Berth 4', '2026-01-01 09:00:00', '40/45', 'TCLU7654321', '', NULL, NULL, 'N')");
        // Set before the coordinate insert, so the coordinate carries the running trip's id.
        StaticData.LastTripId = 20260101090000L;
        // The arguments are longitude first, then latitude.
        locations.insertLocationIfNew(79.8612, 6.9271);
        db.insertHippoState("REST");
        db.insertUserHist("LOGIN");
    }

    private ServiceController<MyService> startService() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertEquals("Sync started...", ShadowToast.getTextOfLatestToast());
        return service;
    }

    /**
     * Joins with '|' the recorded values of the given keys for the row the backend stored under
     * that page and id. A null value is appended as the text null, as for the running trip's
     * tosite.
     */
    private static String sent(BackendStandIn backend, String page, String id, String... keys) {
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(values.length() > 0 ? "|" : "").append(backend.rows(page).get(id).get(key));
        }
        return values.toString();
    }

    @Test
    public void sendsPendingRowsAndDeletesThoseSent() throws Exception {
        BackendStandIn backend = TestSupport.startBackend();
        try {
            ServiceController<MyService> service = startService();
            // The user history emptying is the sign the test waits for. The assertions below
            // expect trips, coordinates and hippo history to be handled by then.
            waitFor(() -> rows(db, "SELECT id FROM UserHist").isEmpty());

            // Only the ended trip is deleted after sending. The running one is sent too but stays
            // stored with status N.
            assertEquals("20260101090000|N", rows(db, "SELECT tripid, status FROM tripDetails"));
            assertEquals("", rows(locations, "SELECT id FROM coordinate"));
            assertEquals("", rows(db, "SELECT id FROM HippoHist"));
            assertEquals("20260101080000|Gate 2 & 3|MSKU1234567 \"REEFER\"|Berth 4|2026-01-01 08:40:00",
                    sent(backend, "trip_insupd.php", "1", "tripid", "fromsite", "contdesc1", "tosite", "tripendtime"));
            assertEquals("20260101090000|null", sent(backend, "trip_insupd.php", "2", "tripid", "tosite"));
            assertEquals("101|6.9271|79.8612|20260101090000", sent(backend, "locations_insupd.php", "1", "ecode", "latitude", "longitude", "tripid"));
            assertEquals("REST", sent(backend, "hippohist_insupd.php", "1", "logtype"));
            assertEquals("LOGIN", sent(backend, "userhist_insupd.php", "1", "logtype"));

            // The service's looper thread is read by reflection before destroy, so the test can
            // check afterwards that the loop on it stopped.
            Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
            service.destroy();
            assertEquals("Sync terminated...", ShadowToast.getTextOfLatestToast());
            // Waits at most five seconds for the thread to end.
            worker.join(5000);
            assertFalse("the sync loop ends with the service", worker.isAlive());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void marksNothingWhenTheBackendDoesNotAnswer() throws Exception {
        BackendStandIn backend = TestSupport.startBackend();
        // Stopped before the service starts, so every request fails to connect.
        backend.stop();
        startService();
        // A fixed two-second pause gives the loop time to attempt its requests.
        Thread.sleep(2000);

        assertEquals("N;N", rows(db, "SELECT status FROM tripDetails"));
        // Both trips and each other row keep status N, with nothing marked or deleted.
        assertEquals("N|N|N", rows(locations, "SELECT status FROM coordinate") + "|" + rows(db, "SELECT status FROM HippoHist")
                + "|" + rows(db, "SELECT status FROM UserHist"));
    }
}
