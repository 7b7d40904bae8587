/*
 * Handles the two outcomes of the sensor setup started by SystemPedometer.initData, writing
 * straight into its owner's fields. onSensorStep marks the sensor ready, then fixes today's start
 * step: on a new day it resets to the current total; otherwise it is loaded and moved back if the
 * stored count would be higher. It then computes the count, sets stepDataReady and schedules
 * WalkTimerTask. onSensorTimeout marks the sensor not ready, uses the fake step or the stored
 * count instead, and also sets stepDataReady, after which setListener stores the count.
 */
package com.tt.pedometer.game;

import java.util.Timer;

final class SystemSensorCallback
        implements SensorCallback {
    final SystemPedometer owner;

    SystemSensorCallback(SystemPedometer systemPedometer) {
        super();
        owner = systemPedometer;
    }

    @Override
    public final void onSensorStep(int totalStep) {
        owner.sensorReady = true;
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "totalWalkStep:" + totalStep);
        owner.totalWalkStep = totalStep;
        //初始化今日步数信息
        StepLogger.log("init_step_data");
        if (owner.isNewDate) {
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "is new_date");
            owner.todayStartStep = totalStep;
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "todayStartStep:" + owner.todayStartStep);
            owner.storage.putInt("key_today_start_step", owner.todayStartStep);
        } else {
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "is not new_date");
            owner.todayStartStep = owner.storage.getInt("key_today_start_step", 0);
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "todayStartStep:" + owner.todayStartStep);
            int storeDayWalkStep = owner.storage.getInt("key_today_walk_step", 0);
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "todayRecordWalkStep:" + storeDayWalkStep);
            int currentWalkStep = totalStep - owner.todayStartStep + owner.fakeStep;
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "todayWalkStep:" + currentWalkStep);
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "mFakeStep:" + owner.fakeStep);
            //重启后按已记录的今日步数校准起始步数
            if (currentWalkStep < storeDayWalkStep) {
                // The start becomes total - (stored - fakeStep), so total - start + fakeStep
                // equals the stored count exactly.
                owner.todayStartStep = totalStep - (storeDayWalkStep - owner.fakeStep);
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "reboot today start step:" + owner.todayStartStep);
                owner.storage.putInt("key_today_start_step", owner.todayStartStep);
            }
        }
        // A zero delta on the next calculation keeps this first reading from being dropped as a
        // jump.
        owner.lastSensorStep = totalStep;
        owner.calculateWalkStep(totalStep);
        owner.stepDataReady = true;
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "todayWalkStep:" + owner.todayWalkStep);
        if (owner.timer == null)
            owner.timer = new Timer();
        // Each call schedules another task on the shared timer, first after CHECK_INTERVAL_MS and
        // then every CHECK_INTERVAL_MS.
        owner.timer.schedule(owner.timerTask = new WalkTimerTask(owner), SystemPedometer.CHECK_INTERVAL_MS, SystemPedometer.CHECK_INTERVAL_MS);
        StepLogger.result(true);
    }

    @Override
    public final void onSensorTimeout() {
        owner.sensorReady = false;
        StepLogger.log("init_step_data_no_sensor");
        if (owner.isNewDate) {
            owner.todayWalkStep = owner.fakeStep;
        } else {
            owner.todayWalkStep = PendantViewPrefs.getInstance(owner.context).getInt("key_today_walk_step", owner.fakeStep);
        }
        owner.stepDataReady = true;
        StepLogger.result(false);
    }
}
