/*
 * Common contract for the step counters that PedometerManager initializes, chooses between and
 * queries.
 */
package com.tt.pedometer.game;

import android.content.Context;

public interface StepCounter {
    void init(Context context);

    boolean isSupported();

    int getStepCount();

    void setListener(StepListener listener);

    void stop();

    int getSensorStatus();
}
