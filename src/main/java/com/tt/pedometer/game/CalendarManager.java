/*
 * Shared entry point for calendar results. The calendar tasks and permission callbacks all report
 * through notifyResult, which hands the code to the callback on the main thread whichever thread
 * calls it. The constants are the codes they use: 1 for success, 0 for failure and 3 for a missing
 * permission.
 */
package com.tt.pedometer.game;

import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the calendar tasks. The tasks run on TaskExecutor's pool and report through
 * notifyResult, which delivers the code on the main thread.
 */
public final class CalendarManager {
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_FAILED = 0;
    public static final int CODE_NO_PERMISSION = 3;

    private CalendarManager() {
    }

    public void notifyResult(final int code, final CalendarCallback cb) {
        // A null callback drops the result silently.
        if (cb == null) {
            return;
        }
        // Posting to the main looper means the callback runs only when that looper next processes
        // messages, even when notifyResult is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(code);
            }
        });
    }

    /** code: 1 done, 3 no permission, anything else failed. */
    public interface CalendarCallback {
        void onResult(int code);
    }

    public static final class SingletonHolder {
        private static final CalendarManager instance = new CalendarManager();

        private SingletonHolder() {
        }

        public static CalendarManager getInstance() {
            return instance;
        }
    }
}
