/*
 * Fetches the server time through PedometerCore.request and reports exactly one of onSuccess or
 * onFailure, on the thread that runs it.
 */
package com.tt.pedometer.game;

import org.json.JSONObject;

/**
 * Asks the host's RequestHandler for the server time. The answer is JSON with the time in
 * milliseconds: {"server_time": 1765843200000}.
 */
final class TimeSyncTask implements Runnable {
    private final Callback callback;

    TimeSyncTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        long time;
        try {
            // A null answer means the host had no value.
            String answer = PedometerCore.SingletonHolder.getInstance().request(0, "server_time");
            // A missing or non-numeric server_time field gives 0.
            time = answer == null ? 0L : new JSONObject(answer).optLong("server_time");
        } catch (Exception e) {
            PedometerLog.print("LuckyCatPedometerSystemPedometer", "server time failed: " + e);
            time = 0L;
        }
        // Zero or a negative time counts as failure, just like an exception.
        if (time > 0L) {
            callback.onSuccess(time);
        } else {
            callback.onFailure();
        }
    }

    interface Callback {
        void onSuccess(long time);

        void onFailure();
    }
}
