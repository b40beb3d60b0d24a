/*
 * Reads package metadata for the running app and the device: version code and name, a device
 * summary string, and whether a given package is installed. It also checks the app's signature by
 * hashing its first signing certificate with SHA-512, Base64-encoding the digest through
 * Base64Encoder and finishing the activity when the result differs from the stored hash.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;

public class AppInfo {

  public final String storeKey;
  public final String signatureHash;



  public AppInfo(){

    storeKey = "BC5Gj98ZeanxQ8dZmTibagjpDf/O8vTwuxFy39+QMX58Uc1elID7tmxWA4AZvi2WDuAT01/oLADU6gODGH6utw==";
    signatureHash = "WZsTW+jKA9OsAsP7jajrGHAqlgPMgpFBNSeOcXmdI4M+A925PXL4ugSRXXOhbGo7O2sRVTmgruKBETNMSPpv7w==";
  }

  /**
   * Get current application versionCode
   */
  public int getVersionCode(Context context){
    // Stays 0 when the package lookup fails, and the failure is logged under ver_err.
    int version = 0;
    try{
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      version = packageInfo.versionCode;

    }catch (PackageManager.NameNotFoundException e){
      AppLog.logError("ver_err", e.getMessage());
    }
    return version;
  }

  /**
   * Get current application versionName
   */
  public String getVersionName(Context context){
    String vName = "";
    try{
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      vName = pInfo.versionName;
    }catch (PackageManager.NameNotFoundException e){

    }
    return vName;
  }


  public final void checkSignature(Activity activity){
    String appPkg = activity.getPackageName();
    try {
      // Only the first entry of the signatures array is hashed; any exception from the lookup, the
      // digest or the encoding is swallowed below and leaves the activity running.
      byte[] sb = activity.getPackageManager().getPackageInfo(appPkg, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
      MessageDigest md = MessageDigest.getInstance("SHA512");
      //Gather signature hash
      md.update(sb);
      String t = Base64Encoder.encodeBase64(md.digest());
      // The comparison is on the Base64 form, so the stored hash must use the same alphabet and
      // '=' padding as Base64Encoder.
      if (!signatureHash.contentEquals(t)){
        //exit via signature out of sync
        activity.finish();
      }
    } catch (Exception e) {

    }
  }




  /**
   * Get device details
   */
  public String getDeviceInfo(Context context){
    StringBuilder sb = new StringBuilder();
    try {
      // A failed lookup only leaves out the Version line; the build lines below are always
      // appended, each ending with a newline.
      PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
      sb.append("Version: " + pInfo.versionName + "\n");
    } catch (PackageManager.NameNotFoundException e) {
    }

    sb.append("Release: " + Build.VERSION.RELEASE + "\n");
    sb.append("Brand: " + Build.BRAND + "\n");
    sb.append("Manufacturer: " + Build.MANUFACTURER + "\n");
    sb.append("Model: " + Build.MODEL + "\n");

    return sb.toString();
  }


  /**
   * Checks whether the given application package is installed
   */
  public boolean isPackageInstalled(Context context, String play_store_package) {
    PackageManager pm = context.getPackageManager();
    try {
      // On API 28 and later the long version code is read and discarded; either branch succeeds
      // only if the package is found, and any exception yields false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pm.getPackageInfo(play_store_package, 0).getLongVersionCode();
      } else {
        pm.getPackageInfo(play_store_package, 0);
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * Verifies the signing certificate of this app and finishes the activity on a mismatch
   */
  public void verifySignature(Activity activity){
    checkSignature(activity);
  }


  /**
   * Returns {@code true} if the Play Store app (com.android.vending) is installed
   */
  public boolean isFromPlayStore(Context context) {
    return isPackageInstalled(context, "com.android.vending");
  }

}
