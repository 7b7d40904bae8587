/*
 * Receives every accepted step-counter reading from SensorPedometer, including the first.
 */
package com.tt.pedometer.game;

public interface StepUpdateListener {
    void onStepUpdate(int step);
}
