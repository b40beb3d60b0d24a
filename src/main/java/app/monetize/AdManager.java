/*
 * Shows AdMob banner and interstitial ads, and only when AppSettings.showAds() allows it. The
 * constructor hides the banner, starts MobileAds initialization and registers itself as the shared
 * instance. The banner appears only once both events have happened: the banner has loaded and
 * setFragment has supplied a fragment. An interstitial is fetched into a single cached slot and
 * shown at most once per 7-minute interval. Static fields carry that interval clock across
 * instances.
 */
package app.monetize;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.prefs.AppLog;
import app.resources.Ids;
import app.resources.StringIds;
import app.updates.PushClient;

public class AdManager {

    public interface AdCallback {
        public void onReady();
    }

    private final Activity activity;
    private final AppSettings helper;

    /**
     * Overwritten by every constructor call, so getInstance returns the most recently created
     * manager, or null before any exists.
     */
    private static AdManager instance;
    private final String logTag = "AdUtils";
    private final String[] errorMessages = {"Internal error", "Invalid request", "Network error", "No fill"};
    private final PushClient adsConfig;

    private Fragment fragment;
    private final AdView banner;

    private InterstitialAd interstitial;

    private AdCallback adListener;
    /**
     * 7 * 60 * 1000 = 420,000 ms between interstitials.
     */
    private final long adIntervalMillis = 7 * 60 * 1000; // 7 minutes in milliseconds
    /**
     * Static, so every AdManager instance shares it; no line of this class sets it to true.
     */
    private static boolean interstitialShowing; // Flag for tracking interstitial status
    /**
     * Static; 0 means no interstitial has been shown yet, which shouldShowAd treats as always due.
     */
    private static long lastAdTime = 0; // Last ad display time

    /**
     * Set by the banner listener on load; updateBannerVisibility requires it before showing the
     * banner.
     */
    private boolean adLoaded = false;

    /**
     * Must run after the activity's layout containing Ids.ad_view is set, because the banner is
     * looked up and hidden right away.
     */
    public AdManager(Activity activity) {
        this.activity = activity;
        helper = new AppSettings(activity);

        // Initialize the banner ad
        banner = (AdView) activity.findViewById(Ids.ad_view);
        // Stays hidden until updateBannerVisibility sees both a loaded ad and a fragment.
        banner.setVisibility(View.GONE);

        // The callback reads adListener only when it fires, so setAdListener called just after
        // construction still gets onReady if initialization has not yet finished.
        MobileAds.initialize(
            activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    if (adListener != null) {
                        adListener.onReady();
                    }
                }
            }
        );
        instance = this;
        adsConfig = PushClient.getInstance(activity);
    }

    public static AdManager getInstance() {
        return instance; // Return the singleton instance
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build(); // Build a new AdRequest
    }

    public void loadBanner() {
        try {
            if (helper.showAds()) {

                // A fresh listener replaces the previous one on every call; its onAdLoaded is one
                // of the two paths that can reveal the banner.
                banner.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            interstitialShowing = false; // Reset interstitial showing flag
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                            interstitialShowing = false; // Reset interstitial showing flag
                        }

                        @Override
                        public void onAdLoaded() {
                            // Ad loaded successfully
                            adLoaded = true;
                            updateBannerVisibility();
                        }
                    }
                );

                boolean adLoading = banner.isLoading(); // Check if an ad is already loading

                // Skips a new request while one is already in flight, so repeated calls don't
                // stack requests.
                if (!adLoading && !interstitialShowing) {
                    banner.loadAd(buildAdRequest()); // Load the banner ad if not loaded and not showing
                }
            }
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        }
    }

    public void loadInterstitial() {
        try {
            // Loads only with ads enabled, the interval elapsed and no ad already cached; a cached
            // but unshown ad is kept rather than replaced.
            if (helper.showAds() && shouldShowAd() && interstitial == null) {

                // Also refreshes the banner each time an interstitial load starts.
                this.loadBanner();

                InterstitialAd.load(
                    activity,
                    activity.getString(StringIds.interstitial_ad_unit_id),
                    buildAdRequest(),
                    new InterstitialAdLoadCallback() {

                        // A failed load leaves interstitial null, so the next showInterstitial
                        // call retries the load.
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);

                            // Caches the ad for showInterstitial; the content callback below
                            // clears it again once shown.
                            interstitial = ad;
                            interstitial.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        super.onAdClicked();
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        super.onAdFailedToShowFullScreenContent(adError);
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        super.onAdImpression();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();
                                        // Starting the interval clock at display time means, for
                                        // example, an ad shown at T blocks the next until T +
                                        // 420,000 ms.
                                        lastAdTime = System.currentTimeMillis(); // Update last ad time
                                        // Emptying the slot lets the next loadInterstitial fetch a
                                        // new ad.
                                        interstitial = null; // Reset interstitial ad
                                    }
                                }
                            );
                        }
                    }
                );
            }
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        }
    }

    /**
     * Clearing the cached ad lets loadInterstitial fetch again; clearing the fragment keeps the
     * banner hidden until setFragment is called.
     */
    public void reset() {
        // Reset the interstitial ad and fragment
        interstitial = null;
        fragment = null;
    }

    public void hideBanner() {
        if (helper.showAds()) {
            // Hide the banner ad view
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        }
        // Without a fragment, a later banner onAdLoaded won't make the banner visible again.
        fragment = null;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment; // Set the current fragment
        // Either this or banner onAdLoaded, whichever happens second, is the call that reveals the
        // banner.
        updateBannerVisibility(); // Update visibility based on the fragment
    }

    public void setAdListener(AdCallback listener) {
        this.adListener = listener; // Set the ad listener for callbacks
    }

    /**
     * Example: last ad at 1,000,000 ms and now 1,300,000 gives 300,000 < 420,000, so false; at
     * 1,420,000 it is true.
     */
    private boolean shouldShowAd() {
        // Check if it's time to show an ad
        return (lastAdTime == 0) || ((System.currentTimeMillis() - lastAdTime) >= adIntervalMillis);
    }

    private void updateBannerVisibility() {
        // Update the visibility of the banner ad based on the fragment
        if (fragment != null) {
            if (helper.showAds()) {
                if (banner != null && helper.showAds() && !banner.isLoading() && adLoaded) {
                    banner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void showInterstitial() {
        if(helper.showAds()) {
            // With a cached ad but the interval not yet elapsed, nothing happens and the ad stays
            // cached for a later call.
            if (interstitial != null && shouldShowAd()) {
                interstitial.show(activity);
            } else {
                if (interstitial == null) {
                    loadInterstitial();
                }
            }
        }
    }
}
