package app.monetize;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.prefs.AppLog;
import app.resources.Ids;
import app.resources.StringIds;
import app.updates.PushClient;

import y2.j_2;
import y2.k_2;

public class AdManager {

    public interface AdCallback {
        public void onReady();
    }

    private final Activity activity;
    private final AppSettings helper;

    private static AdManager instance;
    private final String logTag = "AdUtils";
    private final String[] errorMessages = {"Internal error", "Invalid request", "Network error", "No fill"};
    private final PushClient adsConfig;

    private Fragment fragment;
    private final AdView banner;

    private j3.a_2 interstitial;

    private AdCallback adListener;
    private final long adIntervalMillis = 7 * 60 * 1000; // 7 minutes in milliseconds
    private static boolean interstitialShowing; // Flag for tracking interstitial status
    private static long lastAdTime = 0; // Last ad display time

    private boolean adLoaded = false;

    public AdManager(Activity activity) {
        this.activity = activity;
        helper = new AppSettings(activity);

        // Initialize the banner ad
        banner = (AdView) activity.findViewById(Ids.ad_view);
        banner.setVisibility(View.GONE);

        MobileAds.initialize(
            activity, new e3.c_2() {
                @Override
                public void a(e3.b_2 initializationStatus) {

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

    private y2.f_2 buildAdRequest() {
        return new y2.f_2.a_2().c(); // Build a new AdRequest
    }

    public void loadBanner() {
        try {
            if (helper.showAds()) {

                banner.setAdListener(
                    new y2.c_2() {
                        @Override
                        public void o() {
                            super.o();
                        }

                        @Override
                        public void d() {
                            super.d();
                            interstitialShowing = false; // Reset interstitial showing flag
                        }

                        @Override
                        public void e(k_2 error) {
                            super.e(error);
                            interstitialShowing = false; // Reset interstitial showing flag
                        }

                        @Override
                        public void g() {
                            // Ad loaded successfully
                            adLoaded = true;
                            updateBannerVisibility();
                        }
                    }
                );

                boolean adStarted = banner.b(); // Check if an ad is already loaded

                if (!adStarted && !interstitialShowing) {
                    banner.c(buildAdRequest()); // Load the banner ad if not loaded and not showing
                }
            }
        } catch (Exception e) {
            AppLog.logError("_err", e.getMessage());
        }
    }

    public void loadInterstitial() {
        try {
            if (helper.showAds() && shouldShowAd() && interstitial == null) {

                this.loadBanner();

                j3.a_2.b(
                    activity,
                    activity.getString(StringIds.interstitial_ad_unit_id),
                    buildAdRequest(),
                    new j3.b_2() {

                        @Override
                        public void a(k_2 error) {
                            super.a(error);
                        }

                        @Override
                        public void b(j3.a_2 ad) {
                            super.b(ad);

                            interstitial = ad;
                            interstitial.c(
                                new j_2() {
                                    @Override
                                    public void a() {
                                        super.a();
                                    }

                                    @Override
                                    public void b() {
                                        super.b();
                                    }

                                    @Override
                                    public void c(y2.a_2 adError) {
                                        super.c(adError);
                                    }

                                    @Override
                                    public void d() {
                                        super.d();
                                    }

                                    @Override
                                    public void e() {
                                        super.e();
                                        lastAdTime = System.currentTimeMillis(); // Update last ad time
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
        fragment = null;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment; // Set the current fragment
        updateBannerVisibility(); // Update visibility based on the fragment
    }

    public void setAdListener(AdCallback listener) {
        this.adListener = listener; // Set the ad listener for callbacks
    }

    private boolean shouldShowAd() {
        // Check if it's time to show an ad
        return (lastAdTime == 0) || ((System.currentTimeMillis() - lastAdTime) >= adIntervalMillis);
    }

    private void updateBannerVisibility() {
        // Update the visibility of the banner ad based on the fragment
        if (fragment != null) {
            if (helper.showAds()) {
                if (banner != null && helper.showAds() && !banner.b() && adLoaded) {
                    banner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void showInterstitial() {
        if(helper.showAds()) {
            if (interstitial != null && shouldShowAd()) {
                interstitial.e(activity);
            } else {
                if (interstitial == null) {
                    loadInterstitial();
                }
            }
        }
    }
}
