/*
 * Receives SensorPedometer's first step reading, or a timeout when none arrives in time.
 */
package com.tt.pedometer.game;

public interface SensorCallback {
    void onSensorStep(int count);

    void onSensorTimeout();
}
