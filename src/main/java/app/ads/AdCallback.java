package app.ads;

/**
 * Answer to AdLoader.requestPermission: the location permission was granted or denied.
 */
public interface AdCallback {
    void onGranted();

    void onDenied();
}
