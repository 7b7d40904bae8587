// Stand-in for the services a host app hands to LuckyCatSdk: sign-in, reward video ads, sharing,
// WeChat/Alipay auth, the QR scanner and activation. No real account, ad, share or auth service can
// be reached here; each answers as the service would after the user's part.
package com.tt.pedometer.stub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.ug.sdk.luckycat.api.callback.IAuthCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IExcitingVideoAdCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IQrScanCallback;
import com.bytedance.ug.sdk.luckycat.api.model.ShareInfo;
import com.tt.pedometer.game.LuckyCatSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class HostServices implements LuckyCatSdk.AccountConfig, LuckyCatSdk.AdConfig, LuckyCatSdk.ShareConfig,
        LuckyCatSdk.AuthConfig, LuckyCatSdk.QrScanConfig, LuckyCatSdk.ActivateConfig {
    public boolean loggedIn;
    /* When set, the next sign-in fails with this message. */
    public String loginError;
    /* What the QR scanner reads next; null: the scan fails. */
    public String nextScan;
    public ShareInfo lastShare;
    public final List<String> activations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void install(LuckyCatSdk sdk) {
        sdk.accountConfig = this;
        sdk.adConfig = this;
        sdk.shareConfig = this;
        sdk.authConfig = this;
        sdk.qrScanConfig = this;
        sdk.activateConfig = this;
    }

    @Override
    public boolean isLogin() {
        return loggedIn;
    }

    /* The user signs in on the service's own screen, so the answer comes later, on the main thread. */
    @Override
    public void login(Activity activity, String platform, String enterFrom, final ILoginCallback callback) {
        main.post(() -> {
            if (loginError != null) {
                callback.loginFailed(1, loginError);
            } else {
                loggedIn = true;
                callback.loginSuccess();
            }
        });
    }

    /* The video is watched to its end. */
    @Override
    public void showExcitingVideoAd(Activity activity, String adRit, String adAliasPosition, String taskKey,
                                    int amount, JSONObject extra, final IExcitingVideoAdCallback callback) {
        main.post(() -> callback.onSuccess(true));
    }

    @Override
    public boolean share(Activity activity, ShareInfo shareInfo) {
        lastShare = shareInfo;
        return shareInfo != null && !TextUtils.isEmpty(shareInfo.url);
    }

    @Override
    public void authAlipay(String authInfo, IAuthCallback callback) {
        callback.onSuccess(authResult("alipay", authInfo));
    }

    @Override
    public void authWeChat(IAuthCallback callback) {
        // This answers at once, on the calling thread and before the method returns, while a real
        // WeChat sign-in can only answer after the user confirms it in the WeChat app.
        callback.onSuccess(authResult("wechat", null));
    }

    private static JSONObject authResult(String platform, String authInfo) {
        try {
            return new JSONObject().put("platform", platform).put("auth_code", UUID.randomUUID().toString())
                    .put("auth_info", authInfo);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void startQrScan(Activity activity, final IQrScanCallback callback) {
        final String text = nextScan;
        nextScan = null;
        main.post(() -> {
            if (text == null) {
                callback.onSuccess(-1, "nothing scanned");
            } else {
                callback.onSuccess(true, text.startsWith("http") ? text : "", text);
            }
        });
    }

    @Override
    public void activate(String scene, int status) {
        activations.add("activate:" + scene + ":" + status);
    }

    @Override
    public void syncTime(String scene) {
        activations.add("sync_time:" + scene);
    }
}
