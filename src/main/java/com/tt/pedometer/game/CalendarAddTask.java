/*
 * Adds a titled event with one alert reminder to the first calendar the provider returns, creating
 * a local calendar when the query finds none. run turns the outcome into a code: 1 only when the
 * event and its reminder were both inserted, otherwise 0, and any exception is logged and also
 * reported as 0. The code always reaches the caller through CalendarManager.notifyResult, which
 * delivers it on the main thread.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Inserts an event and its reminder into the first calendar, creating a local calendar when the
 * device has none. time is in seconds since the epoch, duration and advance in minutes.
 */
final class CalendarAddTask implements Runnable {
    private static final String TAG = "CalendarAddTask";
    private static final String ACCOUNT_NAME = "luckycat";

    private final CalendarManager manager;
    private final Activity activity;
    private final String title;
    private final int time;
    private final int duration;
    private final int advance;
    private final CalendarManager.CalendarCallback callback;

    CalendarAddTask(CalendarManager manager, Activity activity, String title, int time, int duration, int advance,
            CalendarManager.CalendarCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.title = title;
        this.time = time;
        this.duration = duration;
        this.advance = advance;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Failure is assumed unless addEvent returns true.
        int code = CalendarManager.CODE_FAILED;
        try {
            if (addEvent(activity.getContentResolver())) {
                code = CalendarManager.CODE_SUCCESS;
            }
        } catch (Throwable t) {
            PedometerLog.print(TAG, "add calendar event failed: " + t);
        }
        manager.notifyResult(code, callback);
    }

    private boolean addEvent(ContentResolver resolver) {
        long calendarId = findCalendarId(resolver);
        // -1 from either lookup means no calendar is available, and nothing is inserted.
        if (calendarId < 0) {
            calendarId = createCalendar(resolver);
        }
        if (calendarId < 0) {
            return false;
        }
        // The multiplication is done in long, so it cannot overflow: time 1700000000 gives
        // 1700000000000 ms. With a duration of 30, the end is start + 1800000.
        long start = time * 1000L;
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, start + duration * 60000L);
        // The provider needs an event time zone for events that are not all-day; the device's
        // default zone is used.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return false;
        }
        ContentValues reminder = new ContentValues();
        // The new event's id is the last path segment of the URI the insert returned.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        // The reminder fires advance minutes before the start.
        reminder.put(CalendarContract.Reminders.MINUTES, advance);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // If the reminder insert fails, the event stays in the calendar but the code is still 0.
        return resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null;
    }

    private static long findCalendarId(ContentResolver resolver) {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // The query has no selection or order, so whichever calendar comes first is used;
            // column 0 is the only one projected, _ID.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static long createCalendar(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // Only a sync adapter may create calendars, so the insert is made as one.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri result = resolver.insert(uri, values);
        // -1 tells addEvent that no calendar could be made.
        return result == null ? -1 : ContentUris.parseId(result);
    }
}
