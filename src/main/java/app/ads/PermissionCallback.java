/*
 * BaseActivity calls one of the two once the location permission's state is known.
 */
package app.ads;

/**
 * Answer to BaseActivity.requestPermission: the location permission was granted or denied.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
