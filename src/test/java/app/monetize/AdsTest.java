/*
 * Drives AdManager through a real MainActivity under Robolectric. The first test checks two
 * things: the banner stays hidden when no ad arrives, and removing ads stops later loads. The
 * second test plants a counting interstitial and a last-shown time by reflection, then checks the
 * gap required between shows. The main looper is drained after each step so posted callbacks have
 * run before any assertion. The last-shown time is static, so it is reset in finally to keep later
 * tests independent of this one.
 */
package app.monetize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.braravex.degrees2utm.R;
import com.braravex.degrees2utm.activities.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AdManager with the ads stand-in, which serves no ad. The interstitial timing is checked
 * with an ad put where a served one would be kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** An interstitial as the ads library would hand one over; it counts how often it is shown. */
    static class ServedAd extends InterstitialAd {
        /**
         * Only show() increments this, so the count is exactly how many times AdManager chose to
         * display the ad.
         */
        int shown;

        /**
         * Left empty so AdManager can attach its callback without the ad needing any ad-library
         * state behind it.
         */
        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        }

        @Override
        public void show(Activity activity) {
            shown++;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a private AdManager field by reflection. A null target works only for a static field,
     * which is how lastAdTime is written below.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void bannerStaysHiddenWithoutAnAdAndNothingLoadsWhenAdsAreRemoved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.accept_button).performClick();
        idle();
        AdView banner = main.findViewById(R.id.ad_view);
        AdManager ads = AdManager.getInstance();
        // The load is asynchronous: the banner reports loading until the looper runs, and
        // afterwards reports not loading.
        ads.loadInterstitial();
        assertTrue(banner.isLoading());
        idle();
        assertFalse(banner.isLoading());
        // Handing over the fragment after the load has finished still leaves the banner GONE.
        ads.setFragment(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertEquals(View.GONE, banner.getVisibility());

        // Once ads are removed, neither load nor show may start a banner load or make the view
        // visible.
        new AppSettings(main).setAdsRemoved(true);
        ads.loadInterstitial();
        ads.showInterstitial();
        assertFalse(banner.isLoading());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void interstitialAtMostEverySevenMinutes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdManager ads = AdManager.getInstance();
        ServedAd ad = new ServedAd();
        set(ads, "interstitial", ad);
        // A single time base keeps both offsets exact: now minus 360000 ms is six minutes and
        // gives no show, while now minus 420000 ms is seven minutes and shows once.
        long now = System.currentTimeMillis();
        try {
            set(null, "lastAdTime", now - 6 * 60 * 1000);
            ads.showInterstitial();
            assertEquals(0, ad.shown);
            set(null, "lastAdTime", now - 7 * 60 * 1000);
            ads.showInterstitial();
            assertEquals(1, ad.shown);

            // A show requested after ads are removed must leave the count at 1.
            new AppSettings(main).setAdsRemoved(true);
            ads.showInterstitial();
            assertEquals(1, ad.shown);
        } finally {
            set(null, "lastAdTime", 0L);
        }
    }
}
