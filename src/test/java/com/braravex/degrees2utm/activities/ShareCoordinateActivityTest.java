/*
 * Checks the share screen. A plain activity fills CoordinateHelper with results for -33.9, 18.4
 * under the current settings. ShareCoordinateActivity, opened with a details extra, then builds
 * its text from those results and the check boxes that are ticked. With no box ticked it shows a
 * toast and starts nothing; otherwise it starts a send intent and finishes.
 */
package com.braravex.degrees2utm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import app.coordinate.CoordinateHelper;
import app.monetize.AppSettings;
import com.braravex.degrees2utm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The blocks of the last results, chosen by the check boxes, shared as text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCoordinateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkedBlocksAreShared() {
        // a converter stores its results, then opens the share screen
        Activity converter = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings settings = new AppSettings(converter);
        CoordinateHelper helper = new CoordinateHelper(converter);
        helper.updateFromLatLon(-33.9, 18.4, settings.getGeogSystem(), settings.getProjectedSystem(),
                settings.getMgrsPrecision(), settings.getDecimalPlaces());
        // showDetails follows updateFromLatLon, in the same order a converter uses before sharing.
        helper.showDetails();
        Intent open = new Intent(app, ShareCoordinateActivity.class).putExtra("details", "Location\nCape");
        ShareCoordinateActivity screen = Robolectric.buildActivity(ShareCoordinateActivity.class, open).setup().get();

        screen.findViewById(R.id.shareButton).performClick();
        assertTrue(ShadowToast.showedToast("Nothing selected"));
        // Nothing is started while no box is ticked.
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((CheckBox) screen.findViewById(R.id.utmCheckBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.dmsCheckBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ddCheckBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.ddCheckBox)).setChecked(false);
        screen.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The send intent is carried in the started intent's EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Blocks follow a fixed order no matter when their boxes were ticked: GCS header, DMS,
        // UTM, then the details extra, each ended by a blank line; DD is left out.
        assertEquals("GCS (WGS 84)\n"
                + "Degrees minutes seconds:\n33° 54' 0.0000\" S, 18° 24' 0.0000\" E\n\n"
                + "UTM WGS 84:\n34 H 259583 6245888\n\n"
                + "Location\nCape\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }
}
