/*
 * Robolectric tests for the pedometer: whether it is supported, how daily counts are kept in prefs
 * across new days and restarts, what the listener hears and which reports are sent, server-time
 * sync, and the vendor step provider. Each test resets the singletons through Host.start(),
 * optionally seeds the stored day with storeDay(), calls init(), then feeds step-counter totals
 * via Host.steps(). The expected counts follow one rule: count = reading − key_today_start_step +
 * key_today_fake_step. A rise of more than 200 over the previous reading is dropped, and a reading
 * below the stored start is taken as a reboot.
 */
package com.tt.pedometer.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.tt.pedometer.stub.TableProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
    /**
     * Synchronized because reports may arrive from background threads while awaitInit reads the
     * list.
     */
    private final List<String> reported = Collections.synchronizedList(new ArrayList<>());
    /**
     * A plain list is enough here, since the listener is asserted to run on the main thread.
     */
    private final List<Integer> heard = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    private void init(RequestHandler handler) {
        // Every report is logged as "event params" so tests can search the joined string for event
        // names.
        Pedometer.init(host.app, new PedometerConfig.Builder().setRequestHandler(handler).setReportListener(new ReportListener() {
            public void onEvent(String event, JSONObject params) {
                reported.add(event + " " + params);
            }

            public void onFinish() {
            }

            public void onError(int exceptionId, String leavingMessage, String errorMessage) {
            }
        }).build());
    }

    /**
     * Seeds the four prefs keys that init reads back as the stored day.
     */
    private void storeDay(String date, int start, int walk, int fake) {
        host.prefs().putString("key_today_date", date);
        host.prefs().putInt("key_today_start_step", start);
        host.prefs().putInt("key_today_walk_step", walk);
        host.prefs().putInt("key_today_fake_step", fake);
    }

    private static String today() {
        return DateFormatUtil.format(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    @Test
    public void supportFollowsTheStepSensor() throws Exception {
        assertFalse(Pedometer.isSupported());
        // Before init the pedometer is unsupported and the count is -1.
        assertEquals(-1, Pedometer.getStepCount());
        init(null);
        assertFalse(Pedometer.isSupported());

        // A fresh Host resets the singletons so init runs again, this time with a step counter
        // present.
        host = Host.start();
        host.addStepSensor();
        init(null);
        assertTrue(Pedometer.isSupported());
        assertTrue(host.prefs().getBoolean("key_sensor_is_support", false));
    }

    @Test
    public void newDayStartsAtFakeStepAndTheCheckKeepsCountingWithoutListener() throws Exception {
        // A stored day in the past makes the first reading start a new day.
        storeDay("2000-01-01", 4000, 900, 300);
        host.addStepSensor();
        init(null);
        // New day: 5000 becomes the start step and the count restarts at the fake step for the
        // current time of day.
        host.steps(5000);
        int fake = host.prefs().getInt("key_today_fake_step", -1);
        // The fake step is checked to within 5, since a little time passes between init and this
        // call.
        assertTrue(Math.abs(fake - FakeStepCalculator.calculate(System.currentTimeMillis())) <= 5);
        assertEquals(5000, host.prefs().getInt("key_today_start_step", 0));
        assertEquals(fake, Pedometer.getStepCount());
        assertEquals(1, Pedometer.getSensorStatus());

        host.steps(5150);
        SystemPedometer.getInstance().checkTodayStep();
        // 5150 − 5000 + fake = fake + 150, written to key_today_walk_step as well.
        assertEquals(fake + 150, Pedometer.getStepCount());
        assertEquals(fake + 150, host.prefs().getInt("key_today_walk_step", 0));
        host.steps(5400);
        SystemPedometer.getInstance().checkTodayStep();
        // 5400 is 250 above 5150, more than 200, so it is dropped.
        assertEquals("a jump over 200 is ignored", fake + 150, Pedometer.getStepCount());
        host.steps(5450);
        SystemPedometer.getInstance().checkTodayStep();
        // 5450 is only 50 above the dropped 5400, so it is accepted: 5450 − 5000 + fake = fake +
        // 450.
        assertEquals("later readings count from the jump", fake + 450, Pedometer.getStepCount());
        host.prefs().putString("key_today_date", "2000-01-02");
        SystemPedometer.getInstance().checkTodayStep();
        // Changing the stored date makes the check treat the next pass as a new day, so the count
        // returns to the fake step.
        assertEquals("a new day starts again", host.prefs().getInt("key_today_fake_step", -1), Pedometer.getStepCount());
    }

    @Test
    public void restartOnTheSameDayKeepsTheStoredCount() throws Exception {
        storeDay(today(), 4000, 500, 300);
        host.addStepSensor();
        init(null);
        host.steps(4300);
        // Same day: 4300 − 4000 + 300 = 600, and the stored start is kept.
        assertEquals(600, Pedometer.getStepCount());
        assertEquals(4000, host.prefs().getInt("key_today_start_step", 0));

        host = Host.start();
        storeDay(today(), 40000, 5000, 300);
        init(null);
        Pedometer.setListener(heard::add);
        // 1200 is below the stored start of 40000, so it is treated as a reboot.
        host.steps(1200);
        assertEquals("after a reboot", 5000, Pedometer.getStepCount());
        // The start is moved so the count stays at 5000: 1200 − (walk 5000 − fake 300) = −3500,
        // and 1200 + 3500 + 300 = 5000.
        assertEquals(1200 - 4700, host.prefs().getInt("key_today_start_step", 0));
    }

    @Test
    public void listenerHearsEachAcceptedReadingOnTheMainThread() throws Exception {
        storeDay(today(), 1000, 0, 0);
        host.addStepSensor();
        init(null);
        host.steps(1000);
        Pedometer.setListener(step -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            heard.add(step);
        });
        // Idling delivers the current count of 0 to the new listener.
        Host.idle();
        host.steps(1100);
        host.steps(1700);
        host.steps(1200);
        // Heard in order: 1100 gives 100, 1700 is dropped (+600), 1200 gives 200, 1750 is dropped
        // (+550 over 1200), and 1800 (+50 over 1750) gives 800.
        host.steps(1750);
        host.steps(1800);
        Pedometer.stop();
        // After stop() the 1900 reading is neither heard nor counted.
        host.steps(1900);
        assertEquals(List.of(0, 100, 200, 800), heard);
        assertEquals(800, Pedometer.getStepCount());
        // Each public call and stop must have sent its report at least once.
        for (String event : new String[]{"start", "get_today_step", "set_listener", "stop", "init_result"}) {
            assertTrue(event, reported.toString().contains("ug_sdk_pedometer_" + event + "_event"));
        }
    }

    @Test
    public void withoutReadingsTheCountIsTheFakeOrStoredStep() throws Exception {
        host.addStepSensor();
        init(null);
        // With no reading at all, two seconds of looper time let the pedometer settle on the fake
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(host.prefs().getInt("key_today_fake_step", -1), Pedometer.getStepCount());

        host = Host.start();
        storeDay(today(), 0, 1234, 100);
        init(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A stored walk step for today wins over the fake step when no reading arrives.
        assertEquals(1234, Pedometer.getStepCount());
    }

    private void awaitInit() throws Exception {
        // Init reports "init_data_end" from a background thread; the loop waits up to 5 s for it,
        // then idles the looper.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !reported.toString().contains("init_data_end"); ) {
            Thread.sleep(5);
        }
        Host.idle();
    }

    @Test
    public void serverTimeFromTheHostSetsTheDay() throws Exception {
        Calendar at = Calendar.getInstance();
        at.set(2030, Calendar.JUNE, 1, 10, 0, 0);
        long serverTime = at.getTimeInMillis();
        init(new RequestHandler() {
            public String request(int type, String what) {
                return "{\"server_time\":" + serverTime + "}";
            }

            public String getIdentity() {
                return "";
            }
        });
        awaitInit();
        long now = ServerTimePedometer.getInstance().getServerTime();
        // Server time keeps advancing from the synced value, so it must lie within 5 s of what the
        // handler returned.
        assertTrue(now >= serverTime && now < serverTime + 5000);
        assertEquals("2030-06-01", host.prefs().getString("key_today_date", ""));
        // At 10:00 the expected fake step is 600 minutes since midnight times 5, which is 3000.
        assertEquals(600 * 5, host.prefs().getInt("key_today_fake_step", -1));
    }

    @Test
    public void failedTimeSyncStillStartsOnLocalTime() throws Exception {
        // A null answer, an unparsable answer and a thrown exception must each leave sync off and
        // fall back to the local date.
        for (String answer : new String[]{null, "not json", "throw"}) {
            host = Host.start();
            reported.clear();
            init(new RequestHandler() {
                public String request(int type, String what) throws Exception {
                    if ("throw".equals(answer)) {
                        throw new Exception("offline");
                    }
                    return answer;
                }

                public String getIdentity() {
                    return "";
                }
            });
            awaitInit();
            assertFalse(answer, ServerTimePedometer.getInstance().synced);
            assertEquals(answer, today(), host.prefs().getString("key_today_date", ""));
        }
    }

    @Test
    public void xiaomiProviderIsPickedOnlyWithStepsToday() throws Exception {
        String brand = Build.BRAND;
        // BRAND is a static field, so it is set by reflection and restored in finally so the
        // change does not outlast this test.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        try {
            Robolectric.setupContentProvider(TableProvider.class, "com.miui.providers.steps");
            init(null);
            // An empty provider marks today as unsupported, and the SystemPedometer stays the
            // active counter.
            assertEquals("no rows yet", today(), host.prefs().getString("key_xiaomi_unsupport_date", ""));
            assertTrue(PedometerManager.getInstance().activeCounter instanceof SystemPedometer);

            Uri items = Uri.parse("content://com.miui.providers.steps/item");
            long now = System.currentTimeMillis();
            // Two rows from today (1200 + 300) and one from two days ago; only today's rows count
            // toward the 1500 asserted below.
            for (long[] row : new long[][]{{now, 1200}, {now, 300}, {now - 86400000L * 2, 999}}) {
                ContentValues values = new ContentValues();
                values.put("_begin_time", row[0]);
                values.put("_steps", row[1]);
                host.app.getContentResolver().insert(items, values);
            }
            host = Host.start();
            // A past unsupported date lets the next init query the provider again instead of
            // skipping it for today.
            host.prefs().putString("key_xiaomi_unsupport_date", "2000-01-01");
            init(null);
            assertEquals(1500, Pedometer.getStepCount());
            assertTrue(host.prefs().getBoolean("key_xiaomi_support_machine", false));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        }
    }
}
