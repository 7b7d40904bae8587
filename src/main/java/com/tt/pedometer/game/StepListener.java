/*
 * Receives step totals that PedometerManager forwards from the system counter's events.
 */
package com.tt.pedometer.game;

public interface StepListener {
    void onStepChanged(int step);
}
