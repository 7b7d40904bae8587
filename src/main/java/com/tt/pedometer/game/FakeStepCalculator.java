/*
 * Derives a step count from the clock alone, so the count rises steadily through the day and drops
 * back to zero at local midnight.
 */
package com.tt.pedometer.game;

import java.util.Calendar;

final class FakeStepCalculator {

    private FakeStepCalculator() {
    }

    /**
     * Assumes 5 steps for every whole minute since local midnight: 0 at midnight, 7195 just before
     * the next one.
     */
    static int calculate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Seconds are dropped, so 09:30:45 gives (9*60+30)*5 = 2850.
        return (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 5;
    }
}
