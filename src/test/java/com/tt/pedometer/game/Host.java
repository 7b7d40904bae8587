/*
 * Shared fixture that resets the SDK and pedometer singletons, then stands up a page whose bridge
 * answers into this object. Call start() first; then call withPage() before any bridge call, since
 * send() dispatches through bridge. Calls go out with unique callback ids and await() idles the
 * main looper until the answer appears in answers, while bridge events pile up in events as "name
 * payload" strings. Step readings go through Robolectric's shadow SensorManager to the registered
 * listeners.
 */
package com.tt.pedometer.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.tt.pedometer.stub.HostServices;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the tests share: a page that records what the bridge sends it, and a device with a step
 * sensor. The library's singletons outlive a test, so start() clears their state first.
 */
final class Host implements JsMessageSender {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent collections are used because background work may answer while the test thread
     * polls them.
     */
    final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final HostServices services = new HostServices();
    Activity activity;
    WebView webView;
    LuckyCatJsBridge bridge;
    /**
     * Starts at 0 for each Host, so call() ids run cb1, cb2, and so on, never repeating within one
     * host.
     */
    private int seq;

    static Host start() throws Exception {
        // The singletons outlive a test, so every flag and counter they hold is reset by hand
        // before the SDK is initialised again.
        PedometerManager.SingletonHolder.getInstance().initialized = false;
        // The cached instances sit in a private static map; clearing it makes getInstance(app)
        // build prefs for this test's application instead of returning one from an earlier test.
        Field prefs = PendantViewPrefs.class.getDeclaredField("instances");
        prefs.setAccessible(true);
        ((Map<?, ?>) prefs.get(null)).clear();
        SensorPedometer sensor = SensorPedometer.getInstance();
        sensor.sensorReporting = false;
        sensor.stepUpdateListener = null;
        sensor.supported = false;
        SystemPedometer system = SystemPedometer.getInstance();
        // An earlier test's timer could otherwise keep firing checks against the reset counter.
        if (system.timer != null) {
            system.timer.cancel();
            system.timer = null;
        }
        system.sensorReady = false;
        system.todayWalkStep = 0;
        system.stepDataReady = false;
        ServerTimePedometer.getInstance().synced = false;
        Host host = new Host();
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        sdk.init(host.app);
        sdk.jsBridgeConfig = null;
        sdk.useVisibleStatus = false;
        // HostServices are installed after init so they replace whatever init set up, and the
        // tests can then script logins, shares and scans.
        host.services.install(sdk);
        PedometerCore.getInstance().init(host.app, new PedometerConfig.Builder().build());
        return host;
    }

    Host withPage(Activity pageActivity) {
        activity = pageActivity;
        // Passing this Host as the message sender routes every callback into answers and every
        // event into events.
        bridge = new LuckyCatJsBridge(activity, webView = new WebView(activity), this);
        return this;
    }

    Host withPage() {
        return withPage(Robolectric.buildActivity(Activity.class).setup().get());
    }

    PendantViewPrefs prefs() {
        return PendantViewPrefs.getInstance(app);
    }

    ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(SensorManager.class));
    }

    void addStepSensor() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    /* A step-counter reading, as the device sends it. */
    void steps(int total) {
        Sensor sensor = ((SensorManager) app.getSystemService(SensorManager.class)).getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The reading is sent straight to the listeners, then the looper idles so main-thread
        // handlers of the reading run before the caller asserts.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{total}).setTimestamp(1).build());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException and a
     * non-String key throws ClassCastException.
     */
    static JSONObject p(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /* Dispatches as the container does and returns the sync flag; the answer lands in answers. */
    boolean send(String id, String method, JSONObject params) {
        return bridge.dispatch(new JsRequest(method, "call", id), params);
    }

    JSONObject call(String method, Object... kv) throws Exception {
        // A fresh id per call keeps an earlier answer from satisfying this await.
        String id = "cb" + (++seq);
        send(id, method, p(kv));
        return await(id);
    }

    /* Background work answers through the main looper. */
    JSONObject await(String id) throws Exception {
        // Polls for up to 5 s, idling the main looper and sleeping 5 ms each round; on timeout it
        // returns null rather than throwing.
        for (long end = System.currentTimeMillis() + 5000; !answers.containsKey(id) && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
        return answers.get(id);
    }

    @Override
    public void sendCallbackMsg(String callbackId, JSONObject msg) {
        // A later answer with the same id replaces the earlier one.
        answers.put(callbackId, msg);
    }

    @Override
    public void sendEventMsg(String event, JSONObject msg) {
        events.add(event + " " + msg);
    }
}
