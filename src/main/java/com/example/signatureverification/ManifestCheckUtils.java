/*
 * Answers questions about the host app's own package through PackageManager: whether a named
 * service or activity class resolves inside it, whether a permission is requested in its manifest,
 * whether a provider authority resolves, and whether the running Application object has a given
 * class name. Every method is static and stateless, takes a Context, and answers with a boolean.
 */
package com.example.signatureverification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class ManifestCheckUtils {

    /**
     * Builds an explicit intent naming this package and the given class, so a non-null match means
     * that service is declared here; flags 0 add no extra filtering.
     */
    public static boolean hasService(Context context, String serviceClass) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), serviceClass);
        return pm.resolveService(intent, 0) != null;
    }

    /**
     * Same explicit-intent lookup as hasService, resolved as an activity instead.
     */
    public static boolean hasActivity(Context context, String activityClass) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), activityClass);
        return pm.resolveActivity(intent, 0) != null;
    }

    public static boolean hasPermission(Context context, String permission) {
        PackageInfo packageInfo = null;
        try {
            // From API 33 the PackageInfoFlags overload is required; older releases use the int
            // overload, and both request the permissions list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }

            // The array is null when the manifest requests no permissions, which falls through to
            // false; matching is exact and case-sensitive.
            if (packageInfo.requestedPermissions != null) {
                for (String perm : packageInfo.requestedPermissions) {
                    if (perm.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name is logged and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasProvider(Context context, String authority) {
        PackageManager pm = context.getPackageManager();

        // Looks up by authority rather than by class, so any visible provider with that authority
        // counts, not only one declared by this app.
        return pm.resolveContentProvider(authority, 0) != null;
    }


    public static boolean isCustomApplication(Context context, String className) {
        // Exact match on the fully qualified runtime class name, so the name of a superclass of
        // the Application does not match.
        return context.getApplicationContext().getClass().getName().equals(className);
    }
}
