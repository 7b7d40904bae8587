/*
 * Holds the title of a calendar delete while the calendar permissions are requested. On grant it
 * runs a CalendarDeleteTask on TaskExecutor; on denial it reports code 3 through
 * CalendarManager.notifyResult.
 */
package com.tt.pedometer.game;

import android.app.Activity;

/** Deletes the events once the calendar permissions are granted; a denial reports code 3. */
final class CalendarDeletePermissionCallback implements LuckyCatSdk.PermissionCallback {
    private final CalendarManager manager;
    private final Activity activity;
    private final String title;
    private final CalendarManager.CalendarCallback callback;

    CalendarDeletePermissionCallback(CalendarManager manager, Activity activity, String title,
            CalendarManager.CalendarCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.title = title;
        this.callback = callback;
    }

    @Override
    public void onGranted() {
        // The title and callback are passed on unchanged.
        TaskExecutor.execute(new CalendarDeleteTask(manager, activity, title, callback));
    }

    @Override
    public void onDenied() {
        manager.notifyResult(CalendarManager.CODE_NO_PERMISSION, callback);
    }
}
