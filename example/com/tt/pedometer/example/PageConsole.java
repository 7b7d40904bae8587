// The project's example: a host app under Robolectric that opens the web container and hands it
// one page message per line of a file, printing every answer and event that reaches the page.
//     mvn -q test -Dtest=PageConsole -Dmessages=example/messages.jsonl
// A line is a page message {"func", "type", "callback_id", "params"}, or plays the device's or the
// user's part: {"sensor_steps": N}, {"wait_ms": N}, {"install": PKG}, {"grant": [PERMISSIONS]},
// {"allow": true|false}, {"scan": TEXT}, {"download_id": ID, "status": N} (8, successful, also
// broadcasts the download's completion), {"pause": true}, {"resume": true}. Blank and # lines are
// skipped. Without -Dmessages (as in `mvn test`) it does nothing.
package com.tt.pedometer.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;

import com.bytedance.ug.sdk.luckycat.impl.browser.LuckyCatBrowserActivity;
import com.tt.pedometer.game.*;
import com.tt.pedometer.stub.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

/**
 * Runs only when the messages property names a file; the whole session then runs inside this one
 * test method, so a failing line ends the run and skips the rest of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class PageConsole {
    /**
     * Index into the container's log entries under LuckyCatBrowserActivity.TAG. It persists across
     * settle calls so each entry is printed once, and it only grows because ShadowLog keeps every
     * entry for the whole test.
     */
    private int printed; // log entries of the container already looked at

    @Test
    public void run() throws Exception {
        String file = System.getProperty("messages", "");
        // An empty value, or one still beginning with "${", counts as no file given.
        if (file.isEmpty() || file.startsWith("${")) {
            return;
        }
        // The host app: its services, a loopback reward server, the calendar provider's stand-in.
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is initialised with the application before the host services are installed on it
        // and before the reward server URL is stored in it. The try that follows makes sure the
        // server started here is stopped however the run ends.
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        sdk.init(app);
        HostServices services = new HostServices();
        services.install(sdk);
        RewardServer rewards = new RewardServer();
        sdk.rewardServerUrl = rewards.start();
        try {
            // Registers TableProvider under the calendar authority, so the CalendarContract
            // queries, inserts and deletes of the calendar tasks reach it.
            Robolectric.setupContentProvider(TableProvider.class, CalendarContract.AUTHORITY);
            // A device with a step counter; the pedometer's events go to the host's report listener.
            SensorManager sensors = app.getSystemService(SensorManager.class);
            // The step counter is added before Pedometer.init, so it is already present when the
            // pedometer starts and when sensor_steps lines look it up later.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
            Pedometer.init(app, new PedometerConfig.Builder().setReportListener(new ReportListener() {
                @Override public void onEvent(String event, JSONObject params) {
                    // Events whose name starts with the pedometer's log prefix are dropped; all
                    // other report events are printed.
                    if (!event.startsWith("ug_sdk_pedometer_log_event")) {
                        System.out.println("event " + event + " " + params);
                    }
                }
                @Override public void onFinish() { }
                @Override public void onError(int id, String leaving, String error) { System.out.println("error " + id + " " + error); }
            }).build());
            // Runs whatever the initialisation posted to the main looper before the container is
            // opened.
            shadowOf(Looper.getMainLooper()).idle();
            // The web container; the object the page's JavaScript calls is the activity itself.
            ActivityController<LuckyCatBrowserActivity> controller = Robolectric.buildActivity(LuckyCatBrowserActivity.class).setup();
            LuckyCatBrowserActivity activity = controller.get();
            LuckyCatBrowserActivity page = (LuckyCatBrowserActivity) shadowOf(activity.webView).getJavascriptInterface(LuckyCatBrowserActivity.JS_INTERFACE);
            // There is no callback to wait for here, so this only drains what the page receives at
            // startup until it has been quiet for 300 ms.
            settle("");
            for (String line : Files.readAllLines(Paths.get(file))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("page -> " + line);
                // A line that is not valid JSON throws and ends the run; the finally block still
                // stops the reward server.
                JSONObject json = new JSONObject(line);
                // The keys are tested in this order, so a line holding "func" always goes to the
                // page, whatever other keys it carries.
                if (json.has("func")) {
                    page.postMessage(line);
                    // optString gives "" when callback_id is missing, and then settle waits only
                    // for the page to go quiet.
                    settle(json.optString("callback_id"));
                } else if (json.has("sensor_steps")) {
                    // A step counter reports a running total, so the number is cumulative: sending
                    // 100 and then 150 means 50 new steps.
                    float[] values = {json.getInt("sensor_steps")};
                    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(System.nanoTime()).build());
                    settle("");
                } else if (json.has("wait_ms")) {
                    // Advances the looper's clock and runs the delayed tasks that fall due within
                    // it, without waiting that long in real time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(json.getLong("wait_ms")));
                    settle("");
                } else if (json.has("install")) {
                    // Builds a minimal package record so that getPackageInfo finds the package and
                    // AppUtils.isAppInstalled reports it as installed.
                    PackageInfo info = new PackageInfo();
                    info.packageName = json.getString("install");
                    info.versionName = "1.0";
                    info.setLongVersionCode(1);
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = info.packageName;
                    info.applicationInfo.enabled = true;
                    shadowOf(app.getPackageManager()).installPackage(info);
                    // A launcher activity, so that the app can be opened by its package name.
                    ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".MainActivity");
                    // The MAIN/LAUNCHER filter is what lets getLaunchIntentForPackage return an
                    // intent for this package in AppUtils.launchApp.
                    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
                    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                    filter.addCategory(Intent.CATEGORY_LAUNCHER);
                    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
                } else if (json.has("grant")) {
                    JSONArray list = json.getJSONArray("grant");
                    for (int i = 0; i < list.length(); i++) {
                        // Grants go straight to the application; no permission callback reaches
                        // the activity, unlike an allow line.
                        shadowOf(app).grantPermissions(list.getString(i));
                    }
                } else if (json.has("allow")) {
                    // Answers the most recent request the activity made, the way a user would
                    // answer the system dialog.
                    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                    boolean allow = json.getBoolean("allow");
                    if (allow) {
                        shadowOf(app).grantPermissions(asked.requestedPermissions);
                    }
                    // One result per requested permission, all of them granted or all of them
                    // denied.
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // As the system does when it hands an answer back: the activity may ask again.
                    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                    settle("");
                } else if (json.has("scan")) {
                    // Only stored, to be returned by the next scan the page asks for; nothing runs
                    // now, so there is no settle.
                    services.nextScan = json.getString("scan");
                } else if (json.has("download_id")) {
                    long id = json.getLong("download_id");
                    int status = json.getInt("status");
                    // The id must be one that DownloadManager.enqueue returned; its status is
                    // changed on the shadow request that the handler's queries read.
                    shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(status);
                    // Only status 8 is broadcast as complete. The broadcast reaches
                    // AppDownloadHandler's receiver only after the page has subscribed.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                    }
                    settle("");
                } else if (json.optBoolean("pause")) {
                    controller.pause();
                    settle("");
                } else if (json.optBoolean("resume")) {
                    controller.resume();
                    settle("");
                } else {
                    System.out.println("(line not understood)");
                }
            }
            System.out.println("container finishing: " + activity.isFinishing());
        } finally {
            // Runs even when a line throws, so the loopback server is never left running.
            rewards.stop();
        }
    }

    /* Background work answers through the main looper: runs it, printing what reaches the page,
       until the answer to callbackId (if any) has come and the page has been quiet for 300 ms, or 2 s
       have passed. The container logs every message it passes into the page. */
    private void settle(String callbackId) throws InterruptedException {
        // With no callback id there is nothing to wait for, and only the 300 ms quiet period and
        // the 2 s cap apply.
        boolean answered = callbackId.isEmpty();
        long start = System.currentTimeMillis(), last = start;
        // The loop stops after 2 s, or earlier once the answer has come and no INFO entry has
        // arrived for 300 ms. For example, an answer logged at 120 ms with nothing after it ends
        // the loop at about 420 ms. If the answer never comes, the loop simply ends at 2 s.
        while (System.currentTimeMillis() - start < 2000 && (!answered || System.currentTimeMillis() - last < 300)) {
            // Runs the callbacks that background work has posted to the main looper since the last
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (; printed < ShadowLog.getLogsForTag(LuckyCatBrowserActivity.TAG).size(); printed++) {
                ShadowLog.LogItem item = ShadowLog.getLogsForTag(LuckyCatBrowserActivity.TAG).get(printed);
                // Entries at other levels are skipped but still counted in printed, and they do
                // not restart the quiet period.
                if (item.type == Log.INFO) {
                    System.out.println("page <- " + item.msg);
                    // Matches the callback id as compact JSON text with no spaces around the
                    // colon.
                    answered |= item.msg.contains("\"__callback_id\":\"" + callbackId + "\"");
                    last = System.currentTimeMillis();
                }
            }
            // The pause gives background threads time to post their results before the next idle
            // pass.
            Thread.sleep(20);
        }
    }
}
