/*
 * Builds the app's outward links from the Context. The store listing link is the fixed base plus
 * the package name, the APK download link is a constant, and the privacy policy page is opened in
 * whatever app handles ACTION_VIEW.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.resources.StringIds;

import java.util.Locale;

public class AppLinks {
    public final String playStoreUrlBase = "https://play.google.com/store/apps/details?id=";
    public final String apkUrl = "https://files.exampleapps.example/apps/coordinate-converter-plus.apk";

    public final Context context;
    public final boolean enabled;

    public final String appNameSlug;

    public AppLinks(
            Context context
    ) {
        this.context = context;
        this.enabled = true;
        // Lowercasing with Locale.ENGLISH keeps the device language from changing letters, so
        // "Coordinate Converter" becomes "coordinate-converter".
        this.appNameSlug = context.getString(StringIds.appName).replace(" ", "-").toLowerCase(Locale.ENGLISH);
    }

    public String apkDownloadUrl() {
        return apkUrl;
    }

    public String playStoreUrl() {
        return playStoreUrlBase + context.getPackageName();
    }

    public void openPrivacyPolicy() {
        String url = "https://exampleapps.example/policy/" + context.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }
}
