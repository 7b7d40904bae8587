/*
 * Periodic task that runs SystemPedometer.checkTodayStep on the Timer's thread each time its
 * schedule fires.
 */
package com.tt.pedometer.game;

import java.util.TimerTask;

final class WalkTimerTask extends TimerTask {
    final SystemPedometer owner;

    WalkTimerTask(SystemPedometer systemPedometer) {
        super();
        owner = systemPedometer;
    }

    @Override
    public final void run() {
        owner.checkTodayStep();
    }
}
