/*
 * Checks whether a package is installed and opens it. isAppInstalled asks the package manager of
 * the LuckyCatSdk singleton's context, and launchApp runs that check before building and starting
 * an intent for either the given class or the package's launcher.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isAppInstalled(String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            // getPackageInfo throws for an unknown package, and any exception here, including one
            // from a missing context, is reported as false.
            return LuckyCatSdk.SingletonHolder.getInstance().context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the named activity of the package, or its launcher activity when no class is given.
     */
    public static boolean launchApp(Activity activity, String pkg, String className) {
        if (!isAppInstalled(pkg)) {
            return false;
        }
        Intent intent;
        if (TextUtils.isEmpty(className)) {
            // The launch intent is null when the package has no MAIN/LAUNCHER activity, and the
            // method then returns false.
            intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            intent = new Intent().setClassName(pkg, className);
        }
        if (intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
