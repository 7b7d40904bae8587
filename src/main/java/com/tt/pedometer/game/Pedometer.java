/*
 * Static entry point that forwards every call to the single PedometerManager instance. Call init
 * with a context and config before anything else: until then isSupported returns false,
 * getStepCount and getSensorStatus return -1, and setListener and stop do nothing.
 */
package com.tt.pedometer.game;

import android.content.Context;

public final class Pedometer {

    public static void init(Context context, PedometerConfig config) {
        PedometerManager.SingletonHolder.getInstance().init(context, config);
    }

    public static boolean isSupported() {
        return PedometerManager.SingletonHolder.getInstance().isSupported();
    }

    public static int getStepCount() {
        return PedometerManager.SingletonHolder.getInstance().getStepCount();
    }

    public static void setListener(StepListener listener) {
        PedometerManager.SingletonHolder.getInstance().setListener(listener);
    }

    public static void stop() {
        PedometerManager.SingletonHolder.getInstance().stop();
    }

    public static int getSensorStatus() {
        return PedometerManager.SingletonHolder.getInstance().getSensorStatus();
    }
}
