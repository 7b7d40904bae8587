/*
 * Reads the hardware step-counter sensor and passes its cumulative total on. init loads a cached
 * support flag and registers a listener at the fastest rate; on success it saves the flag, so
 * later runs and PedometerManager.isSupported see it. The first accepted reading goes to the
 * SensorCallback once, and every accepted reading goes to the StepUpdateListener. A check posted
 * to the main thread two seconds after registration reports a timeout if no reading has come.
 * statusMessage records where setup stopped, and isSupported logs it.
 */
package com.tt.pedometer.game;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * 传感器计步器：通过TYPE_STEP_COUNTER传感器获取步数
 */
public final class SensorPedometer {
    Sensor stepSensor;

    SensorManager sensorManager;

    boolean supported;
    boolean registered;

    /**
     * Upper bound for an accepted reading. Larger or negative values are dropped, and stepCount
     * keeps its last value.
     */
    private static final int MAX_STEPS = 20000000;

    volatile int stepCount;

    /**
     * Turns true on the first accepted reading and stays true. This limits onSensorStep to one
     * call and lets the delayed check tell whether the sensor ever reported.
     */
    volatile boolean sensorReporting;

    StepUpdateListener stepUpdateListener;

    SensorCallback sensorCallback;

    String statusMessage;

    /**
     * Delay in milliseconds before the posted check decides whether any reading has arrived.
     */
    static long CHECK_DELAY_MS = 2000L;

    private SensorPedometer() {
        supported = false;
        registered = false;
        stepCount = 0;
        sensorReporting = false;
        stepUpdateListener = null;
        statusMessage = "success";
    }

    public static SensorPedometer getInstance() {
        return SingletonHolder.instance;
    }

    public final void init(Context context, SensorCallback callback) {
        StepLogger.log("step_sensor_init_start");
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_init_start");
        //从配置内读取是否支持传感器
        supported = PendantViewPrefs.getInstance(context).getBoolean("key_sensor_is_support", Boolean.FALSE);

        // The first accepted reading calls this callback directly, so it must be non-null whenever
        // events can arrive.
        sensorCallback = callback;
        // The step-counter sensor type needs API 19. Older devices stop here, before any check is
        // posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            registered = false;
            statusMessage = "low_version";
            StepLogger.log("not_support_low_version");
            return;
        }
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                registered = false;
                statusMessage = "sensor_manager_null";
                StepLogger.log("not_support_sensor_manager_null");
                return;
            }
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (stepSensor == null) {
                statusMessage = "step_count_null";
                StepLogger.log("not_support_step_count_null");
                registered = false;
                return;
            }
            // registerListener returns whether the sensor accepted the listener; events then
            // arrive at the fastest rate the sensor offers.
            registered = sensorManager.registerListener(new SensorEventListener() {

                public final void onAccuracyChanged(Sensor sensor, int accuracy) {
                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "onAccuracyChanged");
                }

                public final void onSensorChanged(SensorEvent event) {

                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change");
                    if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                        // The sensor reports a cumulative float total, which is truncated to a
                        // whole count. Example: 5321.0 becomes 5321 and is kept, while -1 or
                        // 25,000,000 is dropped.
                        long steps = (long) event.values[0];
                        if (steps < 0L || steps > MAX_STEPS) {
                            return;
                        }
                        if (String.valueOf(steps).length() >= 9) {
                            return;
                        }
                        stepCount = (int) steps;
                        // Only the first accepted reading reaches onSensorStep, which tells the
                        // owner the sensor works. Later readings go only to the update listener.
                        if (!sensorReporting) {
                            sensorCallback.onSensorStep(stepCount);
                            sensorReporting = true;
                        }
                        if (stepUpdateListener != null) {
                            stepUpdateListener.onStepUpdate(stepCount);
                        }
                    }
                }


            }, stepSensor, SensorManager.SENSOR_DELAY_FASTEST);
            if (!registered) {
                statusMessage = "not_register";
                StepLogger.log("not_support_no_register");
            } else {
                StepLogger.log("sensor_register_success");
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_init_success");
                // The flag is written only when it changes from false, which avoids a preferences
                // write on every init.
                if (!supported) {
                    supported = true;
                    PendantViewPrefs.getInstance(context).putBoolean("key_sensor_is_support", true);
                }
            }

        } catch (Throwable th) {
            // Any Throwable during lookup or registration marks the sensor unregistered and keeps
            // the error text in statusMessage.
            registered = false;
            statusMessage = "error_" + th;
            StepLogger.log("not_support_" + th);
        }

        // Reached only after a registration attempt, whether it succeeded or not. A failed
        // registration therefore also produces a timeout callback two seconds later, since no
        // reading comes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (!sensorReporting && sensorCallback != null) {
                    sensorCallback.onSensorTimeout();
                    StepLogger.log("sensor_check_working_error");
                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_error");
                } else {
                    StepLogger.log("sensor_working_success");
                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_success");
                }
                StepLogger.log("stop_sensor_check");
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_stop");
            }
        }, CHECK_DELAY_MS);
        StepLogger.log("start_sensor_check");
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check");
        StepLogger.log("init_end");
    }

    private void scheduleSensorCheck() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (!sensorReporting && sensorCallback != null) {
                    sensorCallback.onSensorTimeout();
                    StepLogger.log("sensor_check_working_error");
                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_error");
                } else {
                    StepLogger.log("sensor_working_success");
                    PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_success");
                }
                StepLogger.log("stop_sensor_check");
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check_stop");
            }
        }, CHECK_DELAY_MS);
        StepLogger.log("start_sensor_check");
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "sensor_change_check");
    }

    public final boolean isSupported() {

        // Logs the result with the last status message. The value can be true from the cache even
        // when this run's registration failed.
        StepLogger.log(supported, statusMessage);
        return supported;
    }

    public final void setStepUpdateListener(StepUpdateListener listener) {
        stepUpdateListener = listener;
    }

    static final class SingletonHolder {
        private SingletonHolder() {
        }

        private static SensorPedometer instance = new SensorPedometer();
    }
}
