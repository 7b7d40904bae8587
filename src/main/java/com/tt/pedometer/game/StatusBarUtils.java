/*
 * Wraps the two window calls for the status bar: the light-bar flag, set or cleared within the
 * decor view's current visibility bits, and the bar colour.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.view.View;
import android.view.Window;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * light: dark text and icons on a light bar.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            // Only this bit changes, so any other system UI flags already set are kept.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // The colour shows only when the window draws the system bar backgrounds.
        activity.getWindow().setStatusBarColor(color);
    }
}
