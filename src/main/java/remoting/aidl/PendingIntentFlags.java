package remoting.aidl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Flags constants for {@link PendingIntent}.
 */
public abstract class PendingIntentFlags {
    /**
     * The mutable flag (0x02000000) on Android S and later, including S developer previews; otherwise 0.
     */
    public static final int mutableFlag;

    static {
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }
        // Example: SDK_INT is R and CODENAME is "S". A single letter from S to Z on R marks a
        // preview build that already expects the mutable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.CODENAME.length() == 1
                && Build.VERSION.CODENAME.charAt(0) >= 'S' && Build.VERSION.CODENAME.charAt(0) <= 'Z') {
            // We are in developer preview, poised between Android S and Android R.
            flag = PendingIntent.FLAG_MUTABLE;
        }
        mutableFlag = flag;
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode,
                                                         Intent intent, int flags) {
        // Flags are passed through unchanged, so callers OR in mutableFlag themselves where
        // needed.
        return android.app.PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
