/*
 * Decides whether a pid and uid hold a permission in two stages. First comes the plain permission
 * check. Then, for permissions that PackageOps maps to an app op, the op mode for a package is
 * checked. The result is PERMISSION_GRANTED, PERMISSION_DENIED, or -2 when the permission is held
 * but the op is not allowed. checkOwnPermission runs the same check for the current process and
 * package.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import app.appops.PackageOps;
import app.util.PackageMatcher;

public abstract class PermissionChecker {

    public static int checkPackagePermission(Context caller, String permission, int pid, int uid, String packageName) {
        if (caller.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        // No app op is tied to this permission, so it is granted
        String opCode = PackageOps.permissionToOp(permission);
        if (opCode == null) return PackageManager.PERMISSION_GRANTED;

        // Get the package name if null was passed in
        if (packageName == null) {
            String[] packageNamesList = caller.getPackageManager().getPackagesForUid(uid);
            if (packageNamesList != null && packageNamesList.length > 0) {
                // When no package is given, the first package the PackageManager lists for the uid
                // is used. If the uid has no packages, the result is PERMISSION_DENIED.
                packageName = packageNamesList[0];
            } else {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        String callerPackageName = caller.getPackageName();
        // The op is checked by uid only when the uid is this process's own and PackageMatcher
        // matches the caller's package to the target. Every other case checks the op against the
        // package alone.
        int mode = (android.os.Process.myUid() == uid && PackageMatcher.matches(callerPackageName, packageName)) ?
                // The caller checks its own package
                PackageOps.checkOpForUid(caller, uid, opCode, packageName) :
                PackageOps.checkOpForPackage(caller, opCode, packageName);
        // -2: denied by the app op
        return mode == AppOpsManager.MODE_ALLOWED ? PackageManager.PERMISSION_GRANTED
                : -2;
    }

    public static int checkOwnPermission(Context caller, String permission ) {
        return checkPackagePermission(caller, permission, android.os.Process.myPid(), android.os.Process.myUid(), caller.getPackageName());
    }
}
