/*
 * Checks whether the calendar provider holds an event whose title equals the given one exactly,
 * across all calendars. The code, 1 when at least one row matches and otherwise 0, including on a
 * null cursor or an exception, is delivered through CalendarManager.notifyResult.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract;

/** Reports 1 when an event with the given title exists, else 0. */
final class CalendarCheckTask implements Runnable {
    private static final String TAG = "CalendarCheckTask";

    private final CalendarManager manager;
    private final Activity activity;
    private final String title;
    private final CalendarManager.CalendarCallback callback;

    CalendarCheckTask(CalendarManager manager, Activity activity, String title, CalendarManager.CalendarCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void run() {
        int code = CalendarManager.CODE_FAILED;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[] {CalendarContract.Events._ID}, CalendarContract.Events.TITLE + " = ?",
                    new String[] {title}, null);
            // A null cursor, or one with no rows, leaves the code at 0.
            if (cursor != null && cursor.getCount() > 0) {
                code = CalendarManager.CODE_SUCCESS;
            }
        } catch (Throwable t) {
            PedometerLog.print(TAG, "check calendar event failed: " + t);
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including after an exception.
                cursor.close();
            }
        }
        manager.notifyResult(code, callback);
    }
}
