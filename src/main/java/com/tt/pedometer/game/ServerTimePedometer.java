/*
 * Keeps a clock offset so callers can read an approximate server time. syncServerTime records a
 * base time together with the monotonic timestamp at which it was taken. The base comes from the
 * device clock when no request handler exists, or from a background TimeSyncTask otherwise.
 * getServerTime then adds the time elapsed since that timestamp.
 */
package com.tt.pedometer.game;

import android.os.SystemClock;

public final class ServerTimePedometer {
    boolean synced;
    long responseTimeStamp;
    long serverTimeBase;

    private ServerTimePedometer() {
    }

    public static ServerTimePedometer getInstance() {
        return SingletonHolder.instance;
    }

    public final long getServerTime() {
        long deviceTime = System.currentTimeMillis();
        if (!synced) {
            return deviceTime;
        }
        // elapsedRealtime is monotonic, so changing the device clock after sync does not shift the
        // result. Example: base 1,000,000, timestamp 5,000 and elapsedRealtime now 8,000 give
        // 1,003,000.
        long currentTime = serverTimeBase + (SystemClock.elapsedRealtime() - responseTimeStamp);
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "getServerTime" + currentTime);
        return currentTime;
    }

    //同步服务器时间
    public final void syncServerTime(TimeSyncCallback callback) {
        PedometerLog.print("LuckyCatPedometerSystemPedometer", "init_start_modify_time_call");

        // Without a request handler, the device clock becomes the base and the callback is called
        // at once with no null check, so a callback is required on this path.
        if (!PedometerCore.SingletonHolder.getInstance().hasRequestHandler()) {
            serverTimeBase = System.currentTimeMillis();
            PedometerLog.print("Pedometer: ", "current time:" + serverTimeBase);
            responseTimeStamp = SystemClock.elapsedRealtime();
            PedometerLog.print("Pedometer: ", "mResponseTimeStamp time:" + responseTimeStamp);
            synced = true;
            callback.onSyncFinished();
            return;
        }
        TimeSyncTask task = new TimeSyncTask(new TimeSyncTask.Callback() {

            @Override
            public final void onSuccess(long time) {
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "init_start_modify_time_inner_success");
                PedometerLog.print("Pedometer: ", "current time:" + time);
                synced = true;
                serverTimeBase = time;
                responseTimeStamp = SystemClock.elapsedRealtime();
                PedometerLog.print("Pedometer: ", "mResponseTimeStamp time:" + responseTimeStamp);
                if (callback != null) {
                    callback.onSyncFinished();
                }
            }

            // Failure leaves earlier sync state unchanged, so getServerTime keeps its previous
            // base or the device clock; onSyncFinished is still reported.
            @Override
            public final void onFailure() {
                PedometerLog.print("LuckyCatPedometerSystemPedometer", "init_start_modify_time_inner_failed");
                if (callback != null) {
                    callback.onSyncFinished();
                }
            }
        });
        TaskExecutor.execute(task);
    }

    static final class SingletonHolder {
        private SingletonHolder() {
        }

        static ServerTimePedometer instance = new ServerTimePedometer();
    }
}
