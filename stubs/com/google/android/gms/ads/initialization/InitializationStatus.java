// Stand-in for Google Mobile Ads (not served here): InitializationStatus (no member of it is read).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
