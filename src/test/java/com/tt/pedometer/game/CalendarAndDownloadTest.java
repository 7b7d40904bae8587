/*
 * Robolectric tests driving the bridge's calendar and app-download methods through a Host page and
 * checking the results in a table-backed calendar provider and the shadow DownloadManager.
 * Calendar writes need READ_CALENDAR and WRITE_CALENDAR: with them the call answers at once, and
 * without them it asks the activity and waits for the result fed back through the SDK singleton.
 * Downloads are enqueued, listed by status, cancelled by URL and reported through bridge events
 * once subscribed. Each test builds a fresh Host, so no state carries between them.
 */
package com.tt.pedometer.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.Manifest.permission.*;
import static android.app.DownloadManager.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.webkit.WebView;

import com.tt.pedometer.stub.TableProvider;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CalendarAndDownloadTest {
    private static final String URL = "https://x.test/a.apk";
    private Host host;
    private ShadowDownloadManager dm;

    @Before
    public void setUp() throws Exception {
        host = Host.start().withPage();
        // Backing the calendar authority with TableProvider makes Events and Reminders inserts
        // land in plain tables that rows() can query back.
        Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
        // The shadow lets tests look up, alter the status of, or confirm the removal of the
        // requests the bridge enqueues.
        dm = shadowOf(host.activity.getSystemService(DownloadManager.class));
    }

    JSONObject call(String method, Object... kv) throws Exception {
        return host.call(method, kv);
    }

    Cursor rows(Uri uri) {
        return host.activity.getContentResolver().query(uri, null, null, null, null);
    }

    /**
     * The call is sent without waiting and always uses the callback id "add", so the caller can
     * grant or deny permissions before awaiting that id.
     */
    String add() throws Exception {
        host.send("add", "luckycatAddCalendarEvent", Host.p("data", Host.p("remind_title", "Walk", "remind_time", 1700000000,
                "remind_count", 10, "duration_minutes", 30)));
        return "add";
    }

    String check(String title) throws Exception {
        JSONObject a = call("luckycatCheckCalendarEvent", "remind_title", title);
        return a.getInt("code") + " " + a.getString("message");
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    }

    @Test
    public void addCheckDelete() throws Exception {
        grant();
        // Expected times: remind_time is in seconds, so 1700000000 becomes 1700000000000 ms, and
        // duration_minutes 30 adds 1800000 ms, giving an end of 1700001800000.
        assertEquals(1, host.await(add()).getInt("code"));
        try (Cursor c = rows(Events.CONTENT_URI)) {
            assertTrue(c.moveToFirst());
            assertEquals("Walk", c.getString(c.getColumnIndexOrThrow(Events.TITLE)));
            assertEquals(1700000000000L, c.getLong(c.getColumnIndexOrThrow(Events.DTSTART)));
            assertEquals(1700001800000L, c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
        }
        // The event gets exactly one reminder row.
        assertEquals(1, rows(CalendarContract.Reminders.CONTENT_URI).getCount());
        // Lookup is by title only, so an existing title answers "1 true" and an unknown one "0
        // false".
        assertEquals("1 true", check("Walk"));
        assertEquals("0 false", check("Run"));
        assertEquals(1, call("luckycatDeleteCalendarEvent", "remind_title", "Walk").getInt("code"));
        assertEquals(0, rows(Events.CONTENT_URI).getCount());
    }

    @Test
    public void withoutPermission() throws Exception {
        // The check never prompts: with no calendar permission it answers code 0 with the denial
        // message straight away.
        assertEquals("0 授权失败", check("Walk"));
        String id = add();
        // Idling lets the add reach the activity's permission request before the test reads it
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest r = shadowOf(host.activity).getLastRequestedPermission();
        // The requestCode taken from the recorded request is what lets the SDK match this result
        // to the pending add.
        LuckyCatSdk.SingletonHolder.getInstance().onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("授权失败", host.await(id).getString("message"));

        host.send("del", "luckycatDeleteCalendarEvent", Host.p("remind_title", "Walk"));
        r = shadowOf(host.activity).getLastRequestedPermission();
        // -1 is the value of PERMISSION_DENIED, and 0 below is PERMISSION_GRANTED.
        LuckyCatSdk.SingletonHolder.getInstance().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {-1, -1});
        assertEquals("授权失败", host.await("del").getString("message"));

        // The next add reuses the id "add", so the stale denial must go or await would return it
        // immediately.
        host.answers.clear();
        id = add();
        r = shadowOf(host.activity).getLastRequestedPermission();
        // Permissions are granted before the result is delivered so that the insert which follows
        // passes the runtime permission check.
        grant();
        LuckyCatSdk.SingletonHolder.getInstance().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {0, 0});
        assertEquals(1, host.await(id).getInt("code"));
        assertEquals(1, rows(Events.CONTENT_URI).getCount());
    }

    long download(String url) throws Exception {
        return data("luckycatDownloadAppAd", "download_url", url, "pkg_name", "com.a", "app_name", "A").getLong("download_id");
    }

    JSONObject data(String method, Object... kv) throws Exception {
        return call(method, kv).getJSONObject("data");
    }

    @Test
    public void downloadCancelAndInstallStatus() throws Exception {
        long id = download(URL);
        assertNotNull(dm.getRequest(id));
        // Without download_url there is nothing to enqueue, so the answer is code 0.
        assertEquals(0, call("luckycatDownloadAppAd").getInt("code"));
        assertEquals(1, call("luckycatCancelDownloadAppAd", "download_url", URL).getInt("code"));
        assertNull(dm.getRequest(id));
        // Once the request is gone, cancelling the same URL again answers 0.
        assertEquals(0, call("luckycatCancelDownloadAppAd", "download_url", URL).getInt("code"));
        // Install status is 1 for a package the device has, here the test app itself, and 0
        // otherwise.
        assertEquals(1, data("luckycatGetInstallStatus", "pkg_name", host.activity.getPackageName()).getInt("install_status"));
        assertEquals(0, data("luckycatGetInstallStatus", "pkg_name", "no.such").getInt("install_status"));
    }

    @Test
    public void runningAndPausedLists() throws Exception {
        shadowOf(dm.getRequest(download(URL))).setStatus(STATUS_RUNNING);
        shadowOf(dm.getRequest(download(URL + "2"))).setStatus(STATUS_PAUSED);
        // Each list holds only the tasks in its own status: the running download in one, the
        // paused "…2" download in the other.
        assertEquals("1 " + URL, tasks("luckycatGetDownloadingTask"));
        assertEquals("1 " + URL + "2", tasks("luckycatGetDownloadPauseTask"));
    }

    String tasks(String method) throws Exception {
        JSONArray t = data(method).getJSONArray("tasks");
        return t.length() + " " + t.getJSONObject(0).getString("download_url");
    }

    @Test
    public void subscribeReceivesFinish() throws Exception {
        // download(URL) runs while the intent is built, so the request exists before the
        // subscription is made.
        Intent done = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, download(URL));
        assertEquals(1, call("luckycatSubscribeAppAd", "download_url", URL).getInt("code"));
        broadcast(done);
        assertEquals(1, host.events.size());
        // The finish event carries the package name given at download time.
        assertTrue(host.events.get(0).matches("luckycatDownloadAppAdFinish.*com\\.a.*"));
        assertEquals(1, call("luckycatUnSubscribeAppAd", "download_url", URL).getInt("code"));
        broadcast(done);
        // After unsubscribing, the same completion broadcast adds no event.
        assertEquals(1, host.events.size());
    }

    void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so it must idle before events are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
