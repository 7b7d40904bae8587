/*
 * Robolectric tests that drive bridge methods through the Host helper and check their effects on
 * the activity, the web view, preferences, the clipboard and the page. Tests either call a method
 * by name with key/value params and inspect the JSON answer, or send a sync call and read the
 * answer written into the object they passed. page collects what LuckyCatBrowserActivity logged
 * under its tag, which is how messages that reached the page are checked. Several tests also set
 * fields on the LuckyCatSdk and PedometerCore singletons.
 */
package com.tt.pedometer.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;

import com.bytedance.ug.sdk.luckycat.impl.browser.LuckyCatBrowserActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Host host;

    /**
     * Each test starts with a new Host that already shows a page.
     */
    @Before
    public void setUp() throws Exception {
        host = Host.start().withPage();
    }

    /**
     * Registers a package with the shadow package manager at version 2.5 and code 25, the values
     * that appsAreCheckedAndOpened asserts.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.5";
        info.setLongVersionCode(25);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    /**
     * Joins every message the container logged under its tag, one per line, so that answers and
     * events can be found by substring.
     */
    private static String page() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LuckyCatBrowserActivity.TAG)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void dispatchConvertsParamsAndSendsSyncAnswers() throws Exception {
        // An unknown name returns false and sends no answer.
        assertFalse(host.send("x", "noSuchMethod", Host.p()));
        assertTrue(host.answers.isEmpty());

        // A numeric param reaches the web view settings, so text zoom becomes 150.
        host.call("luckycatWebViewSettings", "text_zoom", 150);
        assertEquals(150, host.webView.getSettings().getTextZoom());

        // Sync calls write into the passed object and return true; appCommonParams fills in this
        // test app's own package name.
        JSONObject sync = Host.p();
        assertTrue(host.send("s", "appCommonParams", sync));
        assertEquals("com.tt.pedometer.game", sync.getString("package"));
        sync = Host.p();
        assertTrue(host.send("s", "get_status_bar_height", sync));
        assertEquals(ViewUtils.getStatusBarHeight(host.app), sync.getInt("height"));

        // A real container parses a raw page message. checkClipboard with callback id c9 answers
        // with the clipboard text, which shows up in the page log once the main looper has run.
        ActivityController<LuckyCatBrowserActivity> container = Robolectric.buildActivity(LuckyCatBrowserActivity.class).setup();
        ClipboardUtils.setText(host.app, "", "copied");
        container.get().postMessage("{\"func\":\"checkClipboard\",\"callback_id\":\"c9\",\"params\":{}}");
        Host.idle();
        assertTrue(page(), page().contains("\"__callback_id\":\"c9\",\"__params\":{\"text\":\"copied\"}"));

        // The host's handler is picked up only when withPage sets the page up again. It echoes its
        // params through the sender, so "k":"v" comes back as the answer.
        LuckyCatSdk.SingletonHolder.getInstance().jsBridgeConfig = (activity, webView, handlers, sender) ->
                handlers.put("hostMethod", (request, param) -> {
                    sender.sendCallbackMsg(request.callbackId, param);
                    return false;
                });
        host.withPage();
        assertEquals("v", host.call("hostMethod", "k", "v").getString("k"));
    }

    @Test
    public void commonParamsCarryAppDeviceAndIdentity() throws Exception {
        // The handler supplies only an identity, so the common params carry "user-7"; 1.0 is the
        // version name this test app reports.
        PedometerCore.getInstance().init(host.app, new PedometerConfig.Builder().setRequestHandler(new RequestHandler() {
            public String request(int type, String what) {
                return null;
            }

            public String getIdentity() {
                return "user-7";
            }
        }).build());
        JSONObject data = host.call("luckycatAppCommonParams").getJSONObject("data");
        assertEquals("com.tt.pedometer.game 1.0 android user-7", data.getString("package") + " "
                + data.getString("version_name") + " " + data.getString("os") + " " + data.getString("identity"));
    }

    @Test
    public void networkCallsAnswerTheServersJson() throws Exception {
        // A loopback server on a free port echoes the request URI and body as JSON, or answers
        // plain text for paths starting with /text.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String uri = exchange.getRequestURI().toString();
            byte[] answer = (uri.startsWith("/text") ? "plain" : "{\"uri\":" + JSONObject.quote(uri) + ",\"body\":" + JSONObject.quote(body) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // GET puts the JSON params in the query with the space encoded as +, and the server's
            // answer sits under data.res_data.
            JSONObject get = host.call("luckycatRequestNetwork", "data", Host.p("method", "get", "url", url + "/a", "params", "{\"q\":\"x y\"}"));
            assertEquals("/a?q=x+y", get.getJSONObject("data").getJSONObject("res_data").getString("uri"));
            // POST sends the params unchanged as the body, even though they are not JSON.
            JSONObject post = host.call("safeHttpRequest", "method", "post", "url", url + "/b", "params", "n=1");
            assertEquals("n=1", post.getJSONObject("data").getString("body"));
            // A body that is not JSON answers code 0.
            assertEquals(0, host.call("safeHttpRequest", "url", url + "/text").getInt("code"));
            // Port 1 refuses the connection, which gives code 0. A call with no data at all
            // answers "data empty".
            assertEquals(0, host.call("luckycatRequestNetwork", "data", Host.p("url", "http://127.0.0.1:1/")).getInt("code"));
            assertEquals("data empty", host.call("luckycatRequestNetwork").getString("message"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appsAreCheckedAndOpened() throws Exception {
        // The installed package maps to 1 and the unknown one to 0.
        install("com.example.game");
        JSONArray pkgs = new JSONArray().put("com.example.game").put("com.example.none");
        assertEquals("{\"com.example.game\":1,\"com.example.none\":0}",
                host.call("luckycatCheckAppsInstalled", "pkg_list", pkgs).getJSONObject("data").getString("apps_installed"));
        JSONObject info = host.call("luckycatCheckAppsInfo", "pkg_list", pkgs).getJSONObject("data").getJSONObject("apps_info");
        assertEquals("25 2.5 1", info.getJSONObject("com.example.game").getLong("version_code") + " "
                + info.getJSONObject("com.example.game").getString("version_name") + " " + info.getJSONObject("com.example.game").getInt("is_install"));
        assertEquals(0, info.getJSONObject("com.example.none").getInt("is_install"));

        // Opening an installed package's class starts an explicit activity for that class, while
        // an unknown package answers 0.
        assertEquals(1, host.call("luckycatOpenApp", "pkg_name", "com.example.game", "class_name", "com.example.game.Main").getInt("code"));
        assertEquals("com.example.game.Main", shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, host.call("luckycatOpenApp", "pkg_name", "com.example.none", "class_name", "a.B").getInt("code"));
    }

    @Test
    public void pagesOpenAsViewIntents() throws Exception {
        // The three calls start three VIEW intents, and the loop reads them back newest first,
        // which is why its list runs in reverse order.
        assertEquals(1, host.call("luckycatOpenSchema", "schema", "app://task?id=1").getInt("code"));
        host.send("x", "openPage", Host.p("url", "app://page"));
        host.send("x", "openThirdPage", Host.p("url", "https://example.test/"));
        for (String uri : new String[]{"https://example.test/", "app://page", "app://task?id=1"}) {
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + uri, intent.getAction() + " " + intent.getDataString());
        }
        // An empty schema opens nothing and answers 0.
        assertEquals(0, host.call("luckycatOpenSchema", "schema", "").getInt("code"));
    }

    @Test
    public void toastsShowTheText() throws Exception {
        // All three toast names show their text; idle lets the posted toast run before the check.
        for (String method : new String[]{"luckycatToast", "toast", "awardToast"}) {
            host.send("x", method, Host.p("text", method + "!"));
            Host.idle();
            assertEquals(method + "!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pageEventsReachTheReportListener() throws Exception {
        StringBuilder got = new StringBuilder();
        PedometerCore.getInstance().reportListener = new ReportListener() {
            public void onEvent(String event, JSONObject params) {
                got.append(event).append(params);
            }

            public void onFinish() {
            }

            public void onError(int exceptionId, String leavingMessage, String errorMessage) {
            }
        };
        // The page's log event reaches the listener with its name and params unchanged.
        host.call("luckycatSendLogV3", "event_name", "task_show", "params", Host.p("tab", "home"));
        assertEquals("task_show{\"tab\":\"home\"}", got.toString());
    }

    @Test
    public void closeFinishesTheContainerUnlessTheHostIntercepts() throws Exception {
        // A view listener that returns true keeps the activity open, and the answer says the task
        // tab handled it. With no listener the activity finishes, and the older close name
        // finishes a container too.
        host.bridge.setViewListener(() -> true);
        assertEquals("task tab close", host.call("luckycatClose").getString("message"));
        assertFalse(host.activity.isFinishing());
        host.bridge.setViewListener(null);
        host.call("luckycatClose");
        assertTrue(host.activity.isFinishing());

        host.withPage(Robolectric.buildActivity(LuckyCatBrowserActivity.class).setup().get());
        host.send("x", "close", Host.p());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void statusBarHeightTextAndColour() throws Exception {
        int height = ViewUtils.getStatusBarHeight(host.app);
        assertEquals(height, host.call("luckycatGetStatusBarHeight").getJSONObject("data").getInt("status_bar_height"));
        // Black text sets the light-bar flag and #ff0000 gives a red bar. Once setStatusBarEnabled
        // has run, statusBar with white clears the flag again.
        host.call("luckycatSetStatusBar", "text_color", "black", "bg_color", "#ff0000");
        View decor = host.activity.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(Color.RED, host.activity.getWindow().getStatusBarColor());
        host.bridge.setStatusBarEnabled(true);
        assertTrue(host.send("x", "statusBar", Host.p("color", "white")));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void hideViewWorksOnlyInTheContainer() throws Exception {
        // Outside the container, hideView answers 0; inside it, the title bar becomes GONE.
        assertEquals(0, host.call("luckycatHideView", "view", "title_bar").getInt("code"));
        LuckyCatBrowserActivity container = Robolectric.buildActivity(LuckyCatBrowserActivity.class).setup().get();
        host.withPage(container);
        assertEquals(1, host.call("luckycatHideView", "view", "title_bar").getInt("code"));
        assertEquals(View.GONE, container.titleBar.getVisibility());
    }

    @Test
    public void clipboardSetAppendAndRead() throws Exception {
        host.call("luckycatCopyToClipboard", "text", "ab");
        // is_append_end adds to the existing text, so "ab" then "cd" reads back as "abcd". The
        // sync forms answer code 1 and read back "x".
        host.call("luckycatCopyToClipboard", "text", "cd", "is_append_end", true);
        assertEquals("abcd", host.call("luckycatCheckClipboard").getJSONObject("data").getString("text"));
        JSONObject sync = Host.p("content", "x");
        assertTrue(host.send("s", "copyToClipboard", sync));
        assertEquals(1, sync.getInt("code"));
        sync = Host.p();
        host.send("s", "checkClipboard", sync);
        assertEquals("x", sync.getString("text"));
    }

    @Test
    public void stepsReachThePage() throws Exception {
        // The sensor must exist before Pedometer.init. The registered listener's start count
        // equals getStepCount, and a 40-step rise reaches the page as start+40. After
        // unregistering, further steps add no events.
        host.addStepSensor();
        Pedometer.init(host.app, null);
        host.steps(3000);
        assertEquals(1, host.call("luckycatIsStepCountSupport").getInt("code"));
        int start = host.call("luckycatRegisterStepListener").getJSONObject("data").getInt("count");
        assertEquals(Pedometer.getStepCount(), start);
        host.steps(3040);
        assertTrue(host.events.toString(), host.events.toString().contains("luckycatCurrentStepChange {\"code\":1,\"data\":{\"count\":" + (start + 40)));
        host.call("luckycatUnregisterStepListener");
        int heard = host.events.size();
        host.steps(3080);
        assertEquals(heard, host.events.size());
    }

    @Test
    public void redDotsMarkTheirKey() throws Exception {
        // The named key, openTreasureBox and signIn each leave their red-dot flag set.
        host.call("luckycatSendRedDot", "key", "task");
        host.send("x", "openTreasureBox", Host.p());
        host.send("x", "signIn", Host.p());
        for (String key : new String[]{"task", "openTreasureBox", "signIn"}) {
            assertTrue(key, PendantViewPrefs.getInstance(host.app).getBoolean("key_red_dot_" + key, false));
        }
    }

    @Test
    public void visibilityEventsFollowTheContainer() throws Exception {
        ActivityController<LuckyCatBrowserActivity> container = Robolectric.buildActivity(LuckyCatBrowserActivity.class).setup();
        // The container pauses once before useVisibleStatus is set, then resumes and pauses with
        // it set. After that, the page log must hold both the luckycat-prefixed and the plain
        // visible and invisible event ids, and page_state_change yields a visible event with code
        // "1".
        container.pause();
        LuckyCatSdk.SingletonHolder.getInstance().useVisibleStatus = true;
        container.resume().pause();
        Host.idle();
        String page = page();
        for (String event : new String[]{"luckycatVisible", "luckycatInvisible", "\"visible\"", "\"invisible\""}) {
            assertTrue(event, page.contains("\"__event_id\":" + (event.startsWith("\"") ? event : "\"" + event + "\"")));
        }
        host.send("x", "page_state_change", Host.p("type", "task_action", "status", 1));
        assertTrue(host.events.get(0).startsWith("visible {\"code\":\"1\""));
    }
}
