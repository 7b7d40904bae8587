/*
 * Holds the arguments of a calendar add while the calendar permissions are requested. On grant it
 * runs a CalendarAddTask with the same values on TaskExecutor, off the caller's thread. On denial
 * it reports code 3 through CalendarManager.notifyResult, so the callback is still answered on the
 * main thread.
 */
package com.tt.pedometer.game;

import android.app.Activity;

/** Adds the event once the calendar permissions are granted; a denial reports code 3. */
final class CalendarAddPermissionCallback implements LuckyCatSdk.PermissionCallback {
    private final CalendarManager manager;
    private final Activity activity;
    private final String title;
    private final int time;
    private final int duration;
    private final int advance;
    private final CalendarManager.CalendarCallback callback;

    CalendarAddPermissionCallback(CalendarManager manager, Activity activity, String title, int time, int duration,
            int advance, CalendarManager.CalendarCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.title = title;
        this.time = time;
        this.duration = duration;
        this.advance = advance;
        this.callback = callback;
    }

    @Override
    public void onGranted() {
        // Every argument is passed on unchanged.
        TaskExecutor.execute(new CalendarAddTask(manager, activity, title, time, duration, advance, callback));
    }

    @Override
    public void onDenied() {
        manager.notifyResult(CalendarManager.CODE_NO_PERMISSION, callback);
    }
}
