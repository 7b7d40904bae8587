/*
 * StepCounter that reads steps from a system content provider instead of a sensor. init must run
 * first to store the context; after that, getStepCount queries the provider on every call.
 * isSupported and getSensorStatus both come down to whether that query succeeds. With no sensor to
 * watch, listening and stopping do nothing.
 */
package com.tt.pedometer.game;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

/**
 * Reads today's steps from the MIUI step provider, whose rows hold a begin time and a step count.
 */
public final class XiaomiPedometer implements StepCounter {
    private static final Uri STEPS_URI = Uri.parse("content://com.miui.providers.steps/item");
    private static final XiaomiPedometer instance = new XiaomiPedometer();
    private Context context;

    private XiaomiPedometer() {
    }

    public static XiaomiPedometer getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        // Keeping the application context means the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isSupported() {
        // Runs a fresh query on every call; zero steps today still counts as supported.
        return getStepCount() >= 0;
    }

    /**
     * The sum of the rows that began since local midnight; -1 when the provider is absent or the
     * query fails.
     */
    @Override
    public int getStepCount() {
        // Today's midnight in the device's time zone. At 15:20, for example, only rows that began
        // at or after today's 00:00:00.000 are kept.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // try-with-resources closes the cursor and also accepts a null cursor.
        try (Cursor cursor = context.getContentResolver().query(STEPS_URI, new String[]{"_steps"},
                "_begin_time >= ?", new String[]{String.valueOf(midnight.getTimeInMillis())}, null)) {
            // A null cursor means no provider answered at that URI.
            if (cursor == null) {
                return -1;
            }
            int steps = 0;
            while (cursor.moveToNext()) {
                // Column 0 is _steps, the only column projected; rows are summed whatever their
                // end time.
                steps += cursor.getInt(0);
            }
            return steps;
        } catch (Exception e) {
            PedometerLog.print("LuckyCatPedometerXiaomi", "query failed: " + e);
            return -1;
        }
    }

    @Override
    public void setListener(StepListener listener) {
    }

    @Override
    public void stop() {
    }

    @Override
    public int getSensorStatus() {
        // Gives 1 when the provider answers and 0 otherwise.
        return getStepCount() >= 0 ? 1 : 0;
    }
}
