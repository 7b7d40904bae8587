/*
 * Sends every library message to Android's log at info level under the caller's tag.
 */
package com.tt.pedometer.game;

import android.util.Log;

/**
 * The one log call of the library.
 */
public final class PedometerLog {

    private PedometerLog() {
    }

    public static void print(String tag, String msg) {
        Log.i(tag, msg);
    }
}
