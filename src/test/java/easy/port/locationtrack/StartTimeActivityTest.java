/*
 * Checks under Robolectric that clicking the start-work image makes StartTimeActivity finish.
 */
package easy.port.locationtrack;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTimeActivityTest {

    @Test
    public void tappingTheImageClosesTheScreen() {
        // setupActivity runs create, start and resume, so the layout's views exist before the
        // click.
        StartTimeActivity activity = Robolectric.setupActivity(StartTimeActivity.class);
        activity.findViewById(R.id.iv_start_work).performClick();
        // isFinishing turns true as soon as finish() is called, so no further lifecycle steps are
        // needed.
        assertTrue(activity.isFinishing());
    }
}
