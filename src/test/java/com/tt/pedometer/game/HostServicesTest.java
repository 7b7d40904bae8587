/*
 * Robolectric tests for the bridge methods served by the HostServices stub: login, share,
 * activation reporting, reward video ads, QR scan and third-party auth. Each test scripts the
 * stub's fields, calls the bridge through Host and compares code, message and data. Alias names
 * such as "login" or "wx_auth" answer in a different shape or with different codes than their
 * luckycat counterparts, and the tests pin both. The reward test also starts a local RewardServer
 * and points the SDK at it for the length of the test.
 */
package com.tt.pedometer.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.tt.pedometer.stub.RewardServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start().withPage();
    }

    private static String answer(JSONObject a) throws Exception {
        // optString turns a missing message into an empty string, and getJSONObject throws if data
        // is missing.
        return a.getInt("code") + " " + a.optString("message") + " " + a.getJSONObject("data");
    }

    @Test
    public void signIn() throws Exception {
        assertEquals(0, host.call("luckycatIsLogin").getJSONObject("data").getInt("is_login"));
        assertEquals("1 login success {\"status\":1}", answer(host.call("luckycatLogin", "platform", "phone")));
        // The alias "is_login" answers is_login at the top level, not under data.
        assertEquals(1, host.call("is_login").getInt("is_login"));

        host.services.loggedIn = false;
        host.services.loginError = "wrong code";
        // A failed login still answers code 1 through luckycatLogin and carries the error in data
        // with status 0; the alias "login" reports the same failure with code 0.
        assertEquals("1 login failed {\"detail_err_code\":1,\"detail_err_msg\":\"wrong code\",\"status\":0}",
                answer(host.call("luckycatLogin")));
        assertEquals("0 login failed {\"detail_err_code\":1,\"detail_err_msg\":\"wrong code\",\"status\":0}",
                answer(host.call("login")));

        // The login is left pending; when the page becomes visible again it resolves as a cancel
        // with code 0 and status 2.
        host.send("pending", "luckycatLogin", Host.p());
        host.bridge.onPageVisible();
        assertEquals("0 cancel {\"status\":2}", answer(host.answers.get("pending")));
    }

    @Test
    public void shareAndActivation() throws Exception {
        assertEquals(1, host.call("luckycatDirectShare", "data", Host.p("title", "Walk", "url", "https://example.test/s")).getInt("code"));
        assertEquals("Walk", host.services.lastShare.title);
        // A share without a url is refused with code 0.
        assertEquals(0, host.call("luckycatDirectShare", "data", Host.p("title", "no url")).getInt("code"));

        host.call("luckycatActivate", "scene", "home", "status", 2);
        host.call("luckycatSyncTime", "scene", "");
        // Activations are recorded in call order, and an empty scene is recorded with the
        // placeholder shown.
        assertEquals(List.of("activate:home:2", "sync_time:unkonw"), host.services.activations);
    }

    @Test
    public void rewardVideoIsClaimedOncePerTask() throws Exception {
        RewardServer server = new RewardServer();
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        // The SDK reads the reward server URL from this field, so the local server must be started
        // first and stopped in finally.
        sdk.rewardServerUrl = server.start();
        try {
            Object[] ad = {"data", Host.p("task_key", "daily", "ad_rit", "r", "ad_alias_position", "p", "amount", 100)};
            assertEquals(1, host.call("luckycatShowRewardVideoAd", ad).getInt("code"));
            // The call answers code 1 before the reward is granted; the test waits up to about a
            // second for the toast, idling the looper each round.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(10);
                Host.idle();
            }
            assertEquals("+100", ShadowToast.getTextOfLatestToast());
            JSONObject again = host.call("luckycatShowRewardVideoAd", ad);
            // Claiming the same task_key again answers code 6 with the reason in detail_error_msg.
            assertEquals("6 task daily already done", again.getInt("code") + " " + again.getJSONObject("data").getString("detail_error_msg"));
            // A task_key without the ad fields answers 3, and an empty request answers 2.
            assertEquals(3, host.call("luckycatShowRewardVideoAd", "data", Host.p("task_key", "daily")).getInt("code"));
            assertEquals(2, host.call("luckycatShowRewardVideoAd").getInt("code"));
            sdk.adConfig = null;
            JSONObject noAd = host.call("luckycatShowRewardVideoAd", ad);
            // With adConfig cleared the request fails with code 0 and error_code 90040.
            assertEquals("0 90040", noAd.getInt("code") + " " + noAd.getJSONObject("data").getInt("error_code"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void qrScanAnswersWhatWasRead() throws Exception {
        host.services.nextScan = "https://example.test/invite?code=42";
        assertEquals("1 success {\"jump_url\":\"https:\\/\\/example.test\\/invite?code=42\",\"raw_data\":\"https:\\/\\/example.test\\/invite?code=42\"}",
                answer(host.call("luckycatScanQrcode")));
        // The same scan request made a second time answers code 0.
        assertEquals(0, host.call("luckycatScanQrcode").getInt("code"));
    }

    @Test
    public void authNeedsTheAppInstalled() throws Exception {
        // Error 90021 is what both auth calls return while neither package below is installed; the
        // alias wx_auth reports the same case as code -1.
        assertEquals(90021, host.call("luckycatAuthWX").getJSONObject("data").getInt("error_code"));
        assertEquals(-1, host.call("wx_auth").getInt("code"));
        assertEquals(90021, host.call("luckycatAuthAlipay", "auth_info", "i").getJSONObject("data").getInt("error_code"));
        // Installing these two packages in the shadow PackageManager is what the auth calls check
        // for.
        for (String pkg : new String[]{"com.tencent.mm", "com.eg.android.AlipayGphone"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
        assertTrue(host.call("luckycatAuthWX").getJSONObject("data").has("auth_code"));
        assertEquals(0, host.call("wx_auth").getInt("code"));
        JSONObject alipay = host.call("luckycatAuthAlipay", "auth_info", "i");
        // The answer echoes the given auth_info and names the platform.
        assertEquals("1 alipay i", alipay.getInt("code") + " " + alipay.getJSONObject("data").getString("platform") + " "
                + alipay.getJSONObject("data").getString("auth_info"));
    }
}
