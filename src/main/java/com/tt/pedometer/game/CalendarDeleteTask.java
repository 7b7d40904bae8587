/*
 * Deletes the calendar events whose title equals the given one and reports 1 when at least one row
 * was removed, otherwise 0. An exception is logged and also reported as 0.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.provider.CalendarContract;

/** Deletes every event with the given title; reports 1 when at least one was deleted, else 0. */
final class CalendarDeleteTask implements Runnable {
    private static final String TAG = "CalendarDeleteTask";

    private final CalendarManager manager;
    private final Activity activity;
    private final String title;
    private final CalendarManager.CalendarCallback callback;

    CalendarDeleteTask(CalendarManager manager, Activity activity, String title, CalendarManager.CalendarCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = CalendarManager.CODE_FAILED;
        try {
            // The delete covers every calendar, not only the one CalendarAddTask may have created.
            int rows = activity.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + " = ?", new String[] {title});
            if (rows > 0) {
                code = CalendarManager.CODE_SUCCESS;
            }
        } catch (Throwable t) {
            PedometerLog.print(TAG, "delete calendar event failed: " + t);
        }
        manager.notifyResult(code, callback);
    }
}
