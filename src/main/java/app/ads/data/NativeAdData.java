/*
 * Abstract read-only view of a loaded native ad: its text fields, icon, images, price, rating,
 * store, video controller and extras. The nested listener is how a loaded instance is handed to
 * callers.
 */
package app.ads.data;

import java.util.List;

import media.VideoController;

public abstract class NativeAdData {
    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getCallToAction();
    public abstract String getAdvertiser();
    public abstract PointLayer getIcon();
    public abstract List getImages();
    public abstract String getPrice();
    public abstract Double getStarRating();
    public abstract String getStore();
    public abstract VideoController getVideoMediaController();
    public abstract Object getExtras();

    /**
     * Callback that receives a loaded native ad.
     */
    public interface NativeAdListener {
        void onNativeAdLoaded(NativeAdData nativeAd);
    }
}
