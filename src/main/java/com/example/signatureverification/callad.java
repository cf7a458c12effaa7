package com.example.signatureverification;

import android.content.Context;
import android.content.pm.PackageManager;

public class callad {

    /**
     * Whether an app with this package name is installed on the device.
     */
    public static boolean ad(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
