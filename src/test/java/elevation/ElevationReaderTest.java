/*
 * Opens ElevationReader on a Robolectric activity, reads one geoid height and closes it; openFile
 * must come before getElevation, and isOpen reports the state between the two.
 */
package elevation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The geoid grid shipped as a raw resource (EGM96, 15') read through ElevationReader.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevationReaderTest {

    @Test
    public void geoidHeightAtPublishedPoint() {
        // setup() takes the activity through create, start and resume, so it serves as a full
        // context for resources.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ElevationReader reader = new ElevationReader(activity);
        // openFile() extracts the file from the resources first, as the fragments use it
        reader.openFile();
        // getElevation takes lat then lon; the published 269.779155 E is passed as 269.779155 −
        // 360 = −90.220845.
        assertTrue(reader.isOpen());
        // NGA's EGM96 test point 38.6281550 N, 269.7791550 E: N = -31.628 m. The reader takes the
        // grid node at 38.75 N, 269.75 E, which lies within 0.5 m of it.
        assertEquals(-31.628, reader.getElevation(38.6281550, 269.7791550 - 360), 0.5);

        // close() closes the file, also when called twice
        reader.close();
        reader.close();
        assertFalse(reader.isOpen());
    }
}
