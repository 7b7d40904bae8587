/*
 * Exposes native capabilities to web pages running in a WebView. Each @JsBridgeMethod method is a
 * JS-callable entry that JsBridgeRegistry indexes by name, and dispatch consults methodHandlers
 * first before falling back to the registry. Async entries reply through sendCallbackWithMessage
 * or sendCallbackCode, which wrap a code, an optional message and a data object and pass it to
 * JsMessageSender under the request's callback id. Entries taking a @SyncResult object write into
 * it and return a boolean instead. State shared across calls is the weak Activity reference, the
 * pending login callback id, the page-visible flag and the status-bar flag, and unregister removes
 * this instance from the registry.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.bytedance.ug.sdk.luckycat.api.callback.IAuthCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IExcitingVideoAdCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IGetRewardCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IQrScanCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IViewListener;
import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney;
import com.bytedance.ug.sdk.luckycat.api.model.ShareInfo;
import com.bytedance.ug.sdk.luckycat.impl.browser.LuckyCatBrowserActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LuckyCatJsBridge {
    /**
     * The only page_state_change type that pageStateChange acts on; any other type returns without
     * sending anything.
     */
    private static final String TASK_ACTION = "task_action";
    public static final int CODE_SUCCESS = 1;
    /**
     * Held weakly so the bridge does not keep the Activity reachable, which is why every use calls
     * get() again and handles null instead of caching the Activity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The constructor registers this instance and unregister removes it; canHandle reads its
     * methodMap and dispatch falls back to it for any name not present in methodHandlers.
     */
    public JsBridgeRegistry bridgeRegistry = new JsBridgeRegistry();
    /**
     * May be null: every send path checks it before use, and registerDownloadHandlers registers
     * nothing when it is null.
     */
    private final JsMessageSender msgSender;

    /**
     * Maps a method name to a handler and wins over the registry in dispatch. The SDK config fills
     * it first in the constructor and registerDownloadHandlers fills it afterwards, so the
     * download names overwrite any same-named entries the config added.
     */
    final Map<String, JsMethodHandler> methodHandlers;

    /* Callback id of the pending login request. */
    String loginCallbackId;

    /**
     * Set by onPageVisible and checked by onPageInvisible, so an invisible event is only sent
     * after a visible one and is never sent twice in a row.
     */
    private boolean pageVisible;
    /**
     * Read only by close: when interceptClose() returns true the reply is sent and the Activity is
     * left open.
     */
    public IViewListener viewListener;
    /**
     * Sent as from_tab by pageStateChange, and lets statusBar change the status bar of activities
     * that are not LuckyCatBrowserActivity.
     */
    public boolean statusBarEnabled;
    /**
     * Used only by updateWebViewSetting to change the text zoom.
     */
    private WebView webView;

    /**
     * The order matters: activityRef and msgSender must be assigned before
     * registerDownloadHandlers, which reads both. The SDK config runs before the download
     * handlers, so the fixed download names always end up mapped to AppDownloadHandler.
     */
    public LuckyCatJsBridge(Activity activity, WebView webView, JsMessageSender msgSender) {
        this.activityRef = new WeakReference<>(activity);
        this.msgSender = msgSender;
        this.bridgeRegistry.register(this);
        this.webView = webView;
        this.methodHandlers = new HashMap<>();
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        // The config is optional; without it methodHandlers holds only the download entries, or
        // nothing when there is no Activity or sender.
        if (sdk.jsBridgeConfig != null) {
            sdk.jsBridgeConfig.registerJsBridge(activity, webView, this.methodHandlers, this.msgSender);
        }
        registerDownloadHandlers();
    }

    public void setViewListener(IViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setStatusBarEnabled(boolean enable) {
        this.statusBarEnabled = enable;
    }

    @JsBridgeMethod(name = "luckycatAppCommonParams")
    public void addCommonParams(@CallbackId String callbackId) {
        Map<String, Object> commonParams = new HashMap<>();
        LuckyCatSdk.SingletonHolder.getInstance().fillCommonParams(commonParams, false);
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
                // JSONObject.put throws JSONException for a NaN or infinite number, and that is
                // the only failure this loop can route to the code 0 branch.
                result.put(entry.getKey(), entry.getValue());
            }
            sendCallbackWithMessage(callbackId, 1, result, "success");
        } catch (JSONException e) {
            sendCallbackWithMessage(callbackId, 0, result, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatRequestNetwork")
    public void requestNetwork(@JsParam(name = "data") JSONObject obj, @CallbackId final String callbackId) {
        // A missing data object is answered at once with code 0. Inside the object, optString
        // yields an empty string for each absent key, so HttpRequest can receive an empty url or
        // method.
        if (obj == null) {
            sendCallbackWithMessage(callbackId, 0, null, "data empty");
            return;
        }
        String method = obj.optString("method");
        String url = obj.optString("url");
        String params = obj.optString("params");
        String bodyContentType = obj.optString("body_content_type");
        TaskExecutor.execute(new HttpRequest(url, method, params, bodyContentType, new HttpRequest.HttpCallback() {
            @Override
            public final void onSuccess(String result) {
                // A successful body is wrapped as res_data under error_code 200. A body that is
                // not a JSON object makes new JSONObject throw, and the reply becomes code 0
                // carrying the exception text. For example, a body of [] fails here even though
                // the HTTP request succeeded.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("error_code", 200);
                    jsonObject.put("error_message", "success");
                    jsonObject.put("res_data", new JSONObject(result));
                    LuckyCatJsBridge.this.sendCallbackCode(callbackId, 1, jsonObject);
                } catch (Throwable e) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, e.toString());
                }
            }

            @Override
            public final void onFailed(int errorCode, String errorMessage) {
                JSONObject data = new JSONObject();
                try {
                    data.put("error_code", errorCode);
                    data.put("error_message", errorMessage);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, data, "failed");
            }
        }));
    }

    @JsBridgeMethod(name = "luckycatCheckAppsInstalled")
    public void checkAppsInstalled(@JsParam(name = "pkg_list") JSONArray pkgList, @CallbackId String callbackId) {
        JSONObject data = new JSONObject();
        try {
            if (pkgList != null) {
                JSONObject appsInstalled = new JSONObject();
                for (int i = 0; i < pkgList.length(); i++) {
                    // getString throws for a missing index. Because apps_installed is only added
                    // after the loop, a failure replies code 0 with data that lacks the map.
                    String pkgName = pkgList.getString(i);
                    boolean isInstalled = AppUtils.isAppInstalled(pkgName);
                    appsInstalled.put(pkgName, isInstalled ? 1 : 0);
                }
                data.put("apps_installed", appsInstalled);
            }
            sendCallbackWithMessage(callbackId, 1, data, "success");
        } catch (Throwable e) {
            sendCallbackWithMessage(callbackId, 0, data, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatCheckAppsInfo")
    public void checkAppsInfo(@JsParam(name = "pkg_list") JSONArray pkgList, @CallbackId String callbackId) {
        Context context = LuckyCatSdk.SingletonHolder.getInstance().context;
        // The SDK application context is required to reach the PackageManager, so a null context
        // is answered at once with code 0.
        if (context == null) {
            sendCallbackWithMessage(callbackId, 0, null, "context_null");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            if (pkgList != null) {
                JSONObject appsInfo = new JSONObject();
                for (int i = 0; i < pkgList.length(); i++) {
                    JSONObject itemInfo = new JSONObject();
                    String pkgName = pkgList.getString(i);
                    // An empty name skips the lookup, but an empty itemInfo object is still stored
                    // under that name below.
                    if (!TextUtils.isEmpty(pkgName)) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
                            if (packageInfo != null) {
                                // getLongVersionCode exists only from API 28. Older devices report
                                // the int versionCode field instead, so the JSON type of
                                // version_code depends on the OS level.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    itemInfo.put("version_code", packageInfo.getLongVersionCode());
                                } else {
                                    itemInfo.put("version_code", packageInfo.versionCode);
                                }
                                itemInfo.put("version_name", packageInfo.versionName);
                                // is_install reflects whether the application is enabled, so a
                                // package that is installed but disabled reports 0.
                                itemInfo.put("is_install", packageInfo.applicationInfo.enabled ? 1 : 0);
                            } else {
                                itemInfo.put("is_install", 0);
                            }
                        } catch (Exception e) {
                            itemInfo.put("is_install", 0);
                        }
                    }
                    appsInfo.put(pkgName, itemInfo);
                }
                data.put("apps_info", appsInfo);
            }
            sendCallbackWithMessage(callbackId, 1, data, "success");
        } catch (Throwable e2) {
            sendCallbackWithMessage(callbackId, 0, data, e2.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatDirectShare")
    public void directShare(@CallbackId String callbackId, @JsParam(name = "data") JSONObject jsonObject) {
        if (this.activityRef == null || this.activityRef.get() == null) {
            sendCallbackWithMessage(callbackId, 0, null, "context null");
            return;
        }
        Activity activity = this.activityRef.get();
        ShareInfo shareInfo = ShareInfo.extract(jsonObject);
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        boolean result = sdk.shareConfig != null ? sdk.shareConfig.share(activity, shareInfo) : false;
        sendCallbackWithMessage(callbackId, result ? 1 : 0, null, result ? "success" : "failed");
    }

    @JsBridgeMethod(name = "luckycatToast")
    public void toast(@JsParam(name = "text") String text, @CallbackId String callbackId) {
        LuckyCatSdk.SingletonHolder.getInstance().showToast(getActivity(), text);
        sendCallbackWithMessage(callbackId, 1, null, "success");
    }

    @JsBridgeMethod(name = "luckycatIsLogin")
    public void isLogin(@CallbackId String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_login", LuckyCatSdk.SingletonHolder.getInstance().isLoggedIn() ? 1 : 0);
            sendCallbackWithMessage(callbackId, 1, jsonObject, "success");
        } catch (JSONException e) {
            sendCallbackWithMessage(callbackId, 0, jsonObject, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatLogin")
    public void login(@CallbackId final String callbackId, @JsParam(name = "platform") String platform, @JsParam(name = "enter_from") String enterFrom) {
        Activity activity = this.activityRef != null ? this.activityRef.get() : null;
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "context null");
            return;
        }
        // An empty id leaves any earlier pending id in place, so that earlier request still gets
        // the result.
        if (!TextUtils.isEmpty(callbackId)) {
            this.loginCallbackId = callbackId;
        }
        // The id is stored before login() is called, so a callback that fires synchronously inside
        // login() still finds it.
        LuckyCatSdk.SingletonHolder.getInstance().login(activity, platform, enterFrom, new ILoginCallback() {
            @Override
            public final void loginFailed(int code, String errMsg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("detail_err_code", code);
                    jsonObject.put("detail_err_msg", errMsg);
                    jsonObject.put("status", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callbacks read the field rather than the captured callbackId, so a newer
                // login call redirects the answer, and after notifyLoginResult has cleared the
                // field nothing is sent.
                if (!TextUtils.isEmpty(LuckyCatJsBridge.this.loginCallbackId)) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(LuckyCatJsBridge.this.loginCallbackId, 1, jsonObject, "login failed");
                }
                LuckyCatJsBridge.this.loginCallbackId = null;
            }

            @Override
            public final void loginSuccess() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(LuckyCatJsBridge.this.loginCallbackId)) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(LuckyCatJsBridge.this.loginCallbackId, 1, jsonObject, "login success");
                }
                LuckyCatJsBridge.this.loginCallbackId = null;
            }
        });
    }

    /**
     * Runs on every onPageVisible and answers a still-pending login with the current login state,
     * then clears the id. For example, returning to the page without logging in sends code 0,
     * message "cancel" and data {"status":2}, while a logged-in user gets code 1, "success" and
     * {"status":1}.
     */
    private void notifyLoginResult() {
        JSONObject jsonObject = new JSONObject();
        int status = 0;
        String msg = "cancel";
        int code = 2;
        try {
            if (LuckyCatSdk.SingletonHolder.getInstance().isLoggedIn()) {
                status = 1;
                code = 1;
                msg = "success";
            }
            // The JSON status field takes the code variable (1 or 2), while the reply's outer code
            // takes status (1 or 0).
            jsonObject.put("status", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(this.loginCallbackId)) {
            sendCallbackWithMessage(this.loginCallbackId, status, jsonObject, msg);
        }
        this.loginCallbackId = null;
    }

    @JsBridgeMethod(name = "luckycatSendLogV3")
    public void sendEventLog(@JsParam(name = "event_name") String eventName, @JsParam(name = "params") JSONObject jsonParams, @CallbackId String callbackId) {
        LuckyCatSdk.SingletonHolder.getInstance().sendLogEvent(eventName, jsonParams);
        sendCallbackWithMessage(callbackId, 1, null, "success");
    }

    @JsBridgeMethod(name = "luckycatActivate")
    public void activate(@JsParam(name = "scene") String scene, @JsParam(name = "status") int status, @CallbackId String callbackId) {
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        if (sdk.activateConfig != null) {
            sdk.activateConfig.activate(scene, status);
        }
        sendCallbackWithMessage(callbackId, 1, null, "success");
    }

    @JsBridgeMethod(name = "luckycatSyncTime")
    public void syncTime(@JsParam(name = "scene") String scene, @CallbackId String callbackId) {
        // An empty scene is replaced by a fixed placeholder string before it is forwarded.
        if (TextUtils.isEmpty(scene)) {
            scene = "unkonw";
        }
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        if (sdk.activateConfig != null) {
            sdk.activateConfig.syncTime(scene);
        }
        sendCallbackWithMessage(callbackId, 1, null, "success");
    }

    @JsBridgeMethod(name = "luckycatClose")
    private void close(@CallbackId String callbackId) {
        try {
            Context context = this.activityRef != null ? this.activityRef.get() : null;
            if (context == null) {
                sendCallbackCode(callbackId, 0, null);
            } else if (!(context instanceof Activity)) {
                sendCallbackCode(callbackId, 0, null);
            } else {
                if (this.viewListener != null && this.viewListener.interceptClose()) {
                    sendCallbackWithMessage(callbackId, 1, null, "task tab close");
                    return;
                }
                Activity activity = (Activity) context;
                // isDestroyed exists only from API 17, so on older devices only isFinishing guards
                // finish().
                boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? activity.isDestroyed() : false;
                // The reply is sent before finish() so that it leaves while the Activity is still
                // alive.
                sendCallbackWithMessage(callbackId, 1, null, "browser close");
                if (!activity.isFinishing() && !isDestroy) {
                    activity.finish();
                }
            }
        } catch (Throwable e) {
            sendCallbackWithMessage(callbackId, 0, null, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatOpenSchema")
    public void openLuckyCatSchema(@JsParam(name = "schema") String schema, @CallbackId String callbackId) {
        if (TextUtils.isEmpty(schema)) {
            sendCallbackWithMessage(callbackId, 0, null, "failed");
            return;
        }
        Context context = this.activityRef == null ? null : this.activityRef.get();
        boolean success = LuckyCatSdk.SingletonHolder.getInstance().openSchema(context, schema);
        sendCallbackWithMessage(callbackId, success ? 1 : 0, null, success ? "success" : "failed");
    }

    @JsBridgeMethod(name = "luckycatOpenApp")
    public void openApp(@JsParam(name = "pkg_name") String pkgName, @JsParam(name = "class_name") String className, @JsParam(name = "url") String url, @CallbackId String callbackId) {
        try {
            JSONObject data = new JSONObject();
            data.put("install_status", AppUtils.isAppInstalled(pkgName) ? 1 : 0);
            Activity activity = getActivity();
            if (activity == null) {
                sendCallbackWithMessage(callbackId, 0, data, "failed");
                return;
            }
            boolean openResult = false;
            if (!TextUtils.isEmpty(url)) {
                openResult = LuckyCatSdk.SingletonHolder.getInstance().openExternalUrl(activity, url);
            } else {
                openResult = AppUtils.launchApp(activity, pkgName, className);
            }
            data.put("open_status", openResult ? 1 : 0);
            sendCallbackWithMessage(callbackId, openResult ? 1 : 0, data, openResult ? "success" : "failed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JsBridgeMethod(name = "luckycatShowRewardVideoAd")
    public void showExcitingVideoAd(@CallbackId final String callbackId, @JsParam(name = "data") final JSONObject data) {
        if (data == null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("error_code", 90031);
                obj.put("error_msg", "input_params_empty");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallbackWithMessage(callbackId, 2, obj, "data empty");
            return;
        }
        final String taskKey = data.optString("task_key");
        final String rit = data.optString("ad_rit");
        final String aliasPos = data.optString("ad_alias_position");
        // optInt defaults to 0 when amount is absent or not numeric.
        int count = data.optInt("amount");
        if (!TextUtils.isEmpty(taskKey) && !TextUtils.isEmpty(rit) && !TextUtils.isEmpty(aliasPos)) {
            LuckyCatSdk.SingletonHolder.getInstance().showExcitingVideoAd(getActivity(), rit, aliasPos, taskKey, count, data, new IExcitingVideoAdCallback() {
                // Set from the reward request's callback, which runs through TaskExecutor, and
                // read in onSuccess; volatile makes that cross-thread write visible. Once it is
                // set, later onSuccess calls on this callback return without replying.
                volatile boolean rewarded = false;

                @Override
                public final void onFailed(int code, int detailCode, String errMsg) {
                    JSONObject obj2 = new JSONObject();
                    try {
                        obj2.put("error_code", code);
                        obj2.put("error_msg", "start exciting video ad error");
                        obj2.put("detail_error_cde", detailCode);
                        obj2.put("detail_error_msg", errMsg);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // Only these three failure codes are answered: 90040 maps to outer code 0,
                    // 90041 to 4 and 90042 to 5.
                    if (code == 90040) {
                        LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, obj2, "failed");
                    } else if (code == 90041) {
                        LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 4, obj2, "failed");
                    } else if (code == 90042) {
                        LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 5, obj2, "failed");
                    }
                }

                @Override
                public final void onSuccess(boolean verified) {
                    if (this.rewarded) {
                        return;
                    }
                    // An unverified view replies success without requesting a reward.
                    if (!verified) {
                        LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, null, "success");
                        return;
                    }
                    // The reward request carries the original data and task key and runs on
                    // TaskExecutor, so the ad callback returns before the reward result arrives.
                    RewardRequest request = new RewardRequest(taskKey, data, new IGetRewardCallback() {
                        @Override
                        public final void onFailed(int errorCode, String errorMsg) {
                            JSONObject obj2 = new JSONObject();
                            try {
                                obj2.put("error_code", 90011);
                                obj2.put("error_msg", "task_award_failed");
                                obj2.put("detail_error_code", errorCode);
                                obj2.put("detail_error_msg", errorMsg);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            // The failure toast uses the SDK application rather than the Activity,
                            // so it can still be shown after the page has gone.
                            LuckyCatSdk.SingletonHolder.getInstance().showToast(LuckyCatSdk.SingletonHolder.getInstance().application, errorMsg);
                            LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 6, obj2, "failed");
                        }

                        @Override
                        public final void onSuccess(JSONObject rewardData) {
                            RewardMoney reward = RewardParser.parse(rewardData);
                            // Marks the reward as granted before replying, so any later ad success
                            // callback is ignored.
                            rewarded = true;
                            LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, null, "success");
                            LuckyCatSdk.SingletonHolder.getInstance().notifyReward(LuckyCatSdk.SingletonHolder.getInstance().application, reward);
                        }
                    });
                    TaskExecutor.execute(request);
                }
            });
        } else {
            // Reached when any of the three required keys is empty; replies code 3 with error
            // 90012.
            JSONObject obj2 = new JSONObject();
            try {
                obj2.put("error_code", 90012);
                obj2.put("error_msg", "input_params_empty");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            sendCallbackWithMessage(callbackId, 3, obj2, "failed");
        }
    }

    @JsBridgeMethod(name = "luckycatGetStatusBarHeight")
    public void getStatusBarHeight(@CallbackId String callbackId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status_bar_height", ViewUtils.getStatusBarHeight(LuckyCatSdk.SingletonHolder.getInstance().context));
            sendCallbackWithMessage(callbackId, 1, jsonObject, "success");
        } catch (Throwable e) {
            sendCallbackWithMessage(callbackId, 0, null, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatSetStatusBar")
    public void changeStatusBarColor(@JsParam(name = "text_color") String textColor, @JsParam(name = "bg_color") String bgColor, @CallbackId String callbackId) {
        try {
            Activity activity = getActivity();
            // A finishing Activity is reported as "context null", the same as a missing one; a
            // destroyed Activity gets its own "is destroyed" reply.
            if (activity == null || activity.isFinishing()) {
                sendCallbackWithMessage(callbackId, 0, null, "context null");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                if ("white".equals(textColor)) {
                    StatusBarUtils.setLightStatusBar(activity.getWindow(), false);
                } else if ("black".equals(textColor)) {
                    StatusBarUtils.setLightStatusBar(activity.getWindow(), true);
                }
                if (!TextUtils.isEmpty(bgColor)) {
                    StatusBarUtils.setStatusBarColor(activity, Color.parseColor(bgColor));
                }
                sendCallbackWithMessage(callbackId, 1, null, "success");
            } else {
                sendCallbackWithMessage(callbackId, 0, null, "is destroyed");
            }
        } catch (Throwable e) {
            sendCallbackWithMessage(callbackId, 0, null, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatHideView")
    public void hideView(@JsParam(name = "view") String view, @CallbackId String callbackId) {
        if (this.activityRef.get() instanceof LuckyCatBrowserActivity) {
            ((LuckyCatBrowserActivity) this.activityRef.get()).a(view);
            sendCallbackWithMessage(callbackId, 1, null, "success");
            return;
        }
        sendCallbackWithMessage(callbackId, 0, null, "not LuckyCatBrowserActivity");
    }

    @JsBridgeMethod(name = "luckycatCheckClipboard")
    public void checkClipboard(@CallbackId String callbackId) {
        String clipboardText = ClipboardUtils.getText(LuckyCatSdk.SingletonHolder.getInstance().context);
        try {
            JSONObject data = new JSONObject();
            data.put("text", clipboardText);
            sendCallbackWithMessage(callbackId, 1, data, "success");
        } catch (Throwable e) {
            sendCallbackWithMessage(callbackId, 0, null, e.toString());
        }
    }

    @JsBridgeMethod(name = "luckycatCopyToClipboard")
    public void copyToClipboard(@JsParam(name = "text") String text, @JsParam(name = "is_append_end") boolean appendEnd, @CallbackId String callbackId) {
        if (appendEnd) {
            ClipboardUtils.appendText(LuckyCatSdk.SingletonHolder.getInstance().context, text);
        } else {
            ClipboardUtils.setText(LuckyCatSdk.SingletonHolder.getInstance().context, "", text);
        }
        sendCallbackWithMessage(callbackId, 1, null, "successs");
    }

    @JsBridgeMethod(name = "luckycatWebViewSettings")
    public void updateWebViewSetting(@JsParam(name = "text_zoom") int textZoom, @CallbackId String callbackId) {
        if (this.webView != null) {
            WebSettings settings = this.webView.getSettings();
            settings.setTextZoom(textZoom);
        }
        sendCallbackWithMessage(callbackId, 1, null, "successs");
    }

    @JsBridgeMethod(name = "luckycatIsStepCountSupport")
    public void isSupportPedometer(@CallbackId String callbackId) {
        sendCallbackWithMessage(callbackId, PedometerManager.SingletonHolder.getInstance().isSupported() ? 1 : 0, null, PedometerManager.SingletonHolder.getInstance().isSupported() ? "success" : "failed");
    }

    @JsBridgeMethod(name = "luckycatRegisterStepListener")
    public void registerPedometerListener(@CallbackId String callbackId) {
        StepListener listener = new StepListener() {
            @Override
            public final void onStepChanged(int count) {
                LuckyCatJsBridge.this.sendStepChange(count);
                // In debug mode every step change also shows a toast carrying the count.
                if (LuckyCatSdk.SingletonHolder.getInstance().debugMode) {
                    Toast.makeText(LuckyCatJsBridge.this.getActivity(), "当前步数:" + count, Toast.LENGTH_SHORT).show();
                }
            }
        };
        PedometerManager.SingletonHolder.getInstance().setListener(listener);
        JSONObject resultData = new JSONObject();
        try {
            PedometerManager manager = PedometerManager.SingletonHolder.getInstance();
            int count;
            if (!manager.initialized) {
                count = -1;
            } else if (manager.activeCounter == null) {
                count = -1;
            } else {
                // The event is only reported when a counter is actually read.
                PedometerCore.SingletonHolder.getInstance().reportEvent("ug_sdk_pedometer_get_today_step_event", new JSONObject());
                count = manager.activeCounter.getStepCount();
            }
            resultData.put("count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (LuckyCatSdk.SingletonHolder.getInstance().debugMode) {
            Toast.makeText(getActivity(), PedometerManager.SingletonHolder.getInstance().isSupported() ? "支持走路功能" : "不支持走路功能", Toast.LENGTH_SHORT).show();
        }
        // The outer code follows isSupported(), but the message is "success" in both cases.
        sendCallbackWithMessage(callbackId, PedometerManager.SingletonHolder.getInstance().isSupported() ? 1 : 0, resultData, "success");
    }

    @JsBridgeMethod(name = "luckycatUnregisterStepListener")
    public void unRegisterPedometerListener(@CallbackId String callbackId) {
        PedometerManager.SingletonHolder.getInstance().stop();
        boolean isSupport = PedometerManager.SingletonHolder.getInstance().isSupported();
        sendCallbackWithMessage(callbackId, isSupport ? 1 : 0, null, isSupport ? "success" : "failed");
    }

    @JsBridgeMethod(name = "luckycatSendRedDot")
    public void sendRedDot(@JsParam(name = "key") String key, @CallbackId String callbackId) {
        RedDotManager.SingletonHolder.getInstance().showDot(key);
        sendCallbackWithMessage(callbackId, 1, null, "success");
    }

    @JsBridgeMethod(name = "luckycatScanQrcode")
    public void startQrScan(@CallbackId final String callbackId) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "context null");
            return;
        }
        LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
        IQrScanCallback callback = new IQrScanCallback() {
            @Override
            public final void onSuccess(boolean jumpSucc, String jumpUrl, String rawData) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("jump_url", jumpUrl);
                    jsonObject.put("raw_data", rawData);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, jsonObject, "success");
            }

            @Override
            public final void onSuccess(int errorCode, String errorMsg) {
                JSONObject errData = new JSONObject();
                try {
                    errData.put("errorCode", errorCode);
                    errData.put("errorMessage", errorMsg);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, errData, "failed");
            }
        };
        // Without a scan config, the error overload is called directly with -1, so the page still
        // gets a reply.
        if (sdk.qrScanConfig != null) {
            sdk.qrScanConfig.startQrScan(activity, callback);
        } else {
            callback.onSuccess(-1, "no qr scan service");
        }
    }

    @JsBridgeMethod(name = "luckycatAuthWX")
    public void wxAuth(@CallbackId final String callbackId) {
        if (!AppUtils.isAppInstalled("com.tencent.mm")) {
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("error_code", 90021);
                resultData.put("error_msg", "wx_not_install");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallbackCode(callbackId, 0, resultData);
            return;
        }
        // The SDK auth call is started from TaskExecutor, so the reply always arrives after this
        // method has returned.
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                LuckyCatSdk.SingletonHolder.getInstance().authWeChat(new IAuthCallback() {
                    @Override
                    public final void onFailed(int errorCode, String errorMsg) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("error_code", errorCode);
                            result.put("error_msg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, 0, result);
                    }

                    @Override
                    public final void onSuccess(JSONObject result) {
                        // A null success result is turned into a code 0 reply with error 90031
                        // instead of an empty success.
                        if (result == null) {
                            JSONObject emptyResult = new JSONObject();
                            try {
                                emptyResult.put("error_code", 90031);
                                emptyResult.put("error_msg", "result_empty");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            LuckyCatJsBridge.this.sendCallbackCode(callbackId, 0, emptyResult);
                            return;
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, 1, result);
                    }
                });
            }
        });
    }

    @JsBridgeMethod(name = "luckycatAuthAlipay")
    public void alipayAuth(@JsParam(name = "auth_info") final String authInfo, @CallbackId final String callbackId) {
        if (!AppUtils.isAppInstalled("com.eg.android.AlipayGphone")) {
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("error_code", 90021);
                resultData.put("error_msg", "wx_not_install");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallbackCode(callbackId, 0, resultData);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                LuckyCatSdk sdk = LuckyCatSdk.SingletonHolder.getInstance();
                IAuthCallback callback = new IAuthCallback() {
                    @Override
                    public final void onFailed(int errorCode, String errorMsg) {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("error_code", errorCode);
                            result.put("error_msg", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, 0, result);
                    }

                    @Override
                    public final void onSuccess(JSONObject result) {
                        if (result == null) {
                            JSONObject emptyResult = new JSONObject();
                            try {
                                emptyResult.put("error_code", 90031);
                                emptyResult.put("error_msg", "result_empty");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            LuckyCatJsBridge.this.sendCallbackCode(callbackId, 0, emptyResult);
                            return;
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, 1, result);
                    }
                };
                // Without an auth config, the failure callback is called with -1, so the page is
                // still answered.
                if (sdk.authConfig != null) {
                    sdk.authConfig.authAlipay(authInfo, callback);
                } else {
                    callback.onFailed(-1, "no auth service");
                }
            }
        });
    }

    @JsBridgeMethod(name = "luckycatAddCalendarEvent")
    public void addCalendarEvent(@CallbackId final String callbackId, @JsParam(name = "data") JSONObject jsonData) {
        String title;
        int time;
        int advance;
        int duration;
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "failed");
            return;
        }
        if (jsonData == null) {
            title = "";
            time = 0;
            advance = 0;
            duration = 0;
        } else {
            title = jsonData.optString("remind_title", "");
            time = jsonData.optInt("remind_time", 0);
            advance = jsonData.optInt("remind_count", 0);
            duration = jsonData.optInt("duration_minutes", 0);
        }
        CalendarManager manager = CalendarManager.SingletonHolder.getInstance();
        // Result code 1 means success, 3 sends a localized permission-failure message, and any
        // other code sends "failed".
        CalendarManager.CalendarCallback callback = new CalendarManager.CalendarCallback() {
            @Override
            public final void onResult(int code) {
                if (code == 1) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, null, "success");
                } else if (code == 3) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "授权失败");
                } else {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "failed");
                }
            }
        };
        String[] permissions = {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"};
        if (!LuckyCatSdk.SingletonHolder.getInstance().hasPermissions(activity.getApplicationContext(), permissions)) {
            // The constructor order is title, time, duration, advance, which differs from the
            // order the values are read in; CalendarAddTask uses the same order.
            CalendarAddPermissionCallback request = new CalendarAddPermissionCallback(manager, activity, title, time, duration, advance, callback);
            LuckyCatSdk.SingletonHolder.getInstance().requestPermissions(activity, permissions, request);
        } else {
            Runnable task = new CalendarAddTask(manager, activity, title, time, duration, advance, callback);
            TaskExecutor.execute(task);
        }
    }

    @JsBridgeMethod(name = "luckycatCheckCalendarEvent")
    public void checkCalendarEvent(@CallbackId final String callbackId, @JsParam(name = "remind_title") String calendarTitle) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "failed");
            return;
        }
        CalendarManager manager = CalendarManager.SingletonHolder.getInstance();
        CalendarManager.CalendarCallback callback = new CalendarManager.CalendarCallback() {
            @Override
            public final void onResult(int code) {
                if (code == 1) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, null, "true");
                } else if (code == 3) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "授权失败");
                } else {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "false");
                }
            }
        };
        String[] permissions = {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"};
        if (!LuckyCatSdk.SingletonHolder.getInstance().hasPermissions(activity.getApplicationContext(), permissions)) {
            manager.notifyResult(3, callback);
        } else {
            Runnable task = new CalendarCheckTask(manager, activity, calendarTitle, callback);
            TaskExecutor.execute(task);
        }
    }

    @JsBridgeMethod(name = "luckycatDeleteCalendarEvent")
    public void deleteCalendarEvent(@CallbackId final String callbackId, @JsParam(name = "remind_title") String calendarTitle) {
        Activity activity = getActivity();
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "failed");
            return;
        }
        CalendarManager manager = CalendarManager.SingletonHolder.getInstance();
        CalendarManager.CalendarCallback callback = new CalendarManager.CalendarCallback() {
            @Override
            public final void onResult(int code) {
                if (code == 1) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 1, null, "success");
                } else if (code == 3) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "授权失败");
                } else {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, "failed");
                }
            }
        };
        String[] permissions = {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"};
        if (!LuckyCatSdk.SingletonHolder.getInstance().hasPermissions(activity.getApplicationContext(), permissions)) {
            CalendarDeletePermissionCallback request = new CalendarDeletePermissionCallback(manager, activity, calendarTitle, callback);
            LuckyCatSdk.SingletonHolder.getInstance().requestPermissions(activity, permissions, request);
        } else {
            Runnable clearTask = new CalendarDeleteTask(manager, activity, calendarTitle, callback);
            TaskExecutor.execute(clearTask);
        }
    }

    /**
     * Returns null when the reference is empty or the Activity has been collected.
     */
    Activity getActivity() {
        if (this.activityRef != null) {
            return this.activityRef.get();
        }
        return null;
    }

    /**
     * Removes this instance from the registry; the weak reference and methodHandlers are left as
     * they are.
     */
    public void unregister() {
        this.bridgeRegistry.unregister(this);
    }

    /**
     * Builds {code, data} with no message field. An empty callback id means the page expects no
     * answer, so nothing is sent. Null data becomes an empty object, and a failing put is ignored,
     * so a partially built object can still be sent.
     */
    void sendCallbackCode(String callbackId, int code, JSONObject data) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            if (data == null) {
                data = new JSONObject();
            }
            result.put("data", data);
        } catch (Throwable th) {
        }
        sendCallbackMessage(callbackId, result);
    }

    /**
     * Builds {code, message, data}. JSONObject.put with a null value removes the key, so a null
     * message leaves the field out instead of sending null.
     */
    private void sendCallbackWithMessage(String callbackId, int code, JSONObject data, String message) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            if (data == null) {
                data = new JSONObject();
            }
            result.put("message", message);
            result.put("data", data);
        } catch (Throwable th) {
        }
        sendCallbackMessage(callbackId, result);
    }

    /**
     * Passes the reply to the sender; without a sender the reply is dropped.
     */
    private void sendCallbackMessage(String callbackId, JSONObject jsonObject) {
        if (this.msgSender != null) {
            this.msgSender.sendCallbackMsg(callbackId, jsonObject);
        }
    }

    /**
     * True when the name is either registered as an annotated method or present in methodHandlers.
     */
    public boolean canHandle(JsRequest jsRequest) {
        return this.bridgeRegistry.methodMap.containsKey(jsRequest.methodName) || this.methodHandlers.containsKey(jsRequest.methodName);
    }

    /**
     * A name in methodHandlers is always routed there, even when its value is null, and then
     * returns false instead of falling back to the registry. All other names go to the registry
     * with the request's type and callback id.
     */
    public boolean dispatch(JsRequest jsRequest, JSONObject param) {
        if (jsRequest == null) {
            return false;
        }
        if (this.methodHandlers.keySet().contains(jsRequest.methodName)) {
            JsMethodHandler handler = this.methodHandlers.get(jsRequest.methodName);
            if (handler != null) {
                return handler.handle(jsRequest, param);
            }
            return false;
        }
        return this.bridgeRegistry.dispatch(jsRequest.methodName, jsRequest.type, jsRequest.callbackId, param);
    }

    /**
     * The SDK flag useVisibleStatus chooses between the "visible"/"invisible" events without data
     * and the "luckycatVisible"/"luckycatInvisible" events with empty data. After signalling, any
     * login still pending is answered.
     */
    public void onPageVisible() {
        this.pageVisible = true;
        if (LuckyCatSdk.SingletonHolder.getInstance().useVisibleStatus) {
            sendVisibleStatus(true);
        } else {
            sendVisibleEvent(true);
        }
        PedometerLog.print("luckycat:LuckyCatJsBridge", "page visible");
        notifyLoginResult();
    }

    /**
     * Clears the flag even when the Activity is finishing or gone; in that case no event is sent
     * but the next invisible call still waits for a visible one.
     */
    public void onPageInvisible() {
        if (this.pageVisible) {
            this.pageVisible = false;
            Activity activity = this.activityRef != null ? this.activityRef.get() : null;
            if (activity != null && !activity.isFinishing()) {
                if (LuckyCatSdk.SingletonHolder.getInstance().useVisibleStatus) {
                    sendVisibleStatus(false);
                } else {
                    sendVisibleEvent(false);
                }
                PedometerLog.print("luckycat:LuckyCatJsBridge", "page inVisible");
            }
        }
    }

    /**
     * Events are pushed without a callback id and are dropped when there is no sender.
     */
    public void sendEventMessage(String event, JSONObject param) {
        if (this.msgSender != null) {
            this.msgSender.sendEventMsg(event, param);
        }
    }

    /**
     * Sends the luckycat-prefixed event, {code:1, data:{}, message:"success"}.
     */
    private void sendVisibleEvent(boolean visible) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("data", new JSONObject());
            jsonObject.put("message", "success");
            sendEventMessage(visible ? "luckycatVisible" : "luckycatInvisible", jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the plain event, {code:1, message:"success"}, with no data field.
     */
    private void sendVisibleStatus(boolean visible) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("message", "success");
            sendEventMessage(visible ? "visible" : "invisible", jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Builds {code:1, data:{count}, message:"success"} for each step change the registered
     * listener receives.
     */
    private void sendStepChange(int stepCount) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            JSONObject jsonData = new JSONObject();
            jsonData.put("count", stepCount);
            jsonObject.put("data", jsonData);
            jsonObject.put("message", "success");
            sendEventMessage("luckycatCurrentStepChange", jsonObject);
        } catch (Exception e) {
        }
    }

    @JsBridgeMethod(name = "appCommonParams")
    public boolean addCommonParams(@SyncResult JSONObject rspData) {
        if (rspData == null) {
            return true;
        }
        Map<String, Object> commonParams = new HashMap<>();
        LuckyCatSdk.SingletonHolder.getInstance().fillCommonParams(commonParams, false);
        try {
            for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
                rspData.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @JsBridgeMethod(name = "openPage")
    public void openPolarisPage(@JsParam(name = "url") String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = this.activityRef == null ? null : this.activityRef.get();
        LuckyCatSdk.SingletonHolder.getInstance().openSchema(context, url);
    }

    @JsBridgeMethod(name = "openThirdPage")
    public void openThirdPage(@JsParam(name = "url") String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Activity activity = this.activityRef == null ? null : this.activityRef.get();
        LuckyCatSdk.SingletonHolder.getInstance().openExternalUrl(activity, url);
    }

    @JsBridgeMethod(name = "copyToClipboard")
    public boolean copyToClipboard(@JsParam(name = "content") String text, @JsParam(name = "is_append_end") boolean appendEnd, @SyncResult JSONObject rspData) {
        int code = 0;
        if (!TextUtils.isEmpty(text)) {
            if (appendEnd) {
                ClipboardUtils.appendText(LuckyCatSdk.SingletonHolder.getInstance().context, text);
            } else {
                ClipboardUtils.setText(LuckyCatSdk.SingletonHolder.getInstance().context, "", text);
            }
            code = 1;
        }
        try {
            rspData.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @JsBridgeMethod(name = "openTreasureBox")
    public void openTreasureBox() {
        RedDotManager.SingletonHolder.getInstance().showDot("openTreasureBox");
    }

    @JsBridgeMethod(name = "signIn")
    public void signIn() {
        RedDotManager.SingletonHolder.getInstance().showDot("signIn");
    }

    @JsBridgeMethod(name = "awardToast")
    public void awardToast(@JsParam(name = "text") String text, @JsParam(name = "show_short") boolean showShort) {
        Context activity = this.activityRef != null ? this.activityRef.get() : null;
        if (TextUtils.isEmpty(text) || activity == null) {
            return;
        }
        LuckyCatSdk.SingletonHolder.getInstance().showToast(activity, text);
    }

    @JsBridgeMethod(name = "toast")
    public void oldToast(@JsParam(name = "text") String text, @JsParam(name = "icon_type") String type) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!TextUtils.isEmpty(text) && activity != null) {
            LuckyCatSdk.SingletonHolder.getInstance().showToast(activity, text);
        }
    }

    @JsBridgeMethod(name = "checkClipboard")
    public boolean checkClipboard(@SyncResult JSONObject jsonObject) {
        Context activity = this.activityRef != null ? this.activityRef.get() : null;
        String clipboardText = "";
        if (this.activityRef != null) {
            clipboardText = ClipboardUtils.getText(activity);
        }
        try {
            jsonObject.put("text", clipboardText);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @JsBridgeMethod(name = "safeHttpRequest")
    public void safeHttpRequest(@JsParam(name = "method") String method, @JsParam(name = "url") String url, @JsParam(name = "params") String params, @JsParam(name = "body_content_type") String bodyContentType, @CallbackId final String callbackId) {
        TaskExecutor.execute(new HttpRequest(url, method, params, bodyContentType, new HttpRequest.HttpCallback() {
            @Override
            public final void onSuccess(String result) {
                try {
                    LuckyCatJsBridge.this.sendCallbackCode(callbackId, 1, new JSONObject(result));
                } catch (Throwable e) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, null, e.toString());
                }
            }

            @Override
            public final void onFailed(int errorCode, String errorMessage) {
                JSONObject object = new JSONObject();
                try {
                    object.put("errorCode", errorCode);
                    object.put("errorMessage", errorMessage);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                LuckyCatJsBridge.this.sendCallbackWithMessage(callbackId, 0, object, "failed");
            }
        }));
    }

    @JsBridgeMethod(name = "page_state_change")
    public void pageStateChange(@JsParam(name = "type") String type, @JsParam(name = "status") int status) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case TASK_ACTION:
                if (status == 1) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", "1");
                        jsonObject.put("from_tab", this.statusBarEnabled);
                        sendEventMessage("visible", jsonObject);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @JsBridgeMethod(name = "get_status_bar_height")
    public boolean getStatusBarHeight(@SyncResult JSONObject jsonObject) {
        try {
            jsonObject.put("height", LuckyCatSdk.SingletonHolder.getInstance().getStatusBarHeight());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @JsBridgeMethod(name = "statusBar")
    public boolean changeStatusBarColor(@JsParam(name = "color") String color) {
        Activity context = null;
        try {
            Activity activity = ActivityTracker.SingletonHolder.getInstance().getTopActivity();
            if (activity != null) {
                context = activity;
            } else {
                context = this.activityRef.get();
            }
            if (context == null) {
                return false;
            }
            if (context.isFinishing()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.isDestroyed()) {
                return false;
            }
            if (!(context instanceof LuckyCatBrowserActivity) && !this.statusBarEnabled) {
                return false;
            }
            // Colors other than white and black change nothing, yet the method still returns true.
            if ("white".equals(color)) {
                StatusBarUtils.setLightStatusBar(context.getWindow(), false);
            } else if ("black".equals(color)) {
                StatusBarUtils.setLightStatusBar(context.getWindow(), true);
            }
            return true;
        } catch (Throwable e) {
            return true;
        }
    }

    @JsBridgeMethod(name = "close")
    private void closePage() {
        Activity activity;
        try {
            if (this.activityRef == null) {
                activity = null;
            } else {
                activity = this.activityRef.get();
            }
            if (activity != null && isLuckyCatBrowser(activity)) {
                boolean isDestroy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? activity.isDestroyed() : false;
                if (activity.isFinishing() || isDestroy) {
                    return;
                }
                activity.finish();
            }
        } catch (Throwable th) {
        }
    }

    private static boolean isLuckyCatBrowser(Context context) {
        return context instanceof LuckyCatBrowserActivity;
    }

    @JsBridgeMethod(name = "wx_auth")
    public void oldWxAuth(@CallbackId final String callbackId) {
        if (!AppUtils.isAppInstalled("com.tencent.mm")) {
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error_code", 90021);
                errorResult.put("error_msg", "wx_not_install");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallbackCode(callbackId, -1, errorResult);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                LuckyCatSdk.SingletonHolder.getInstance().authWeChat(new IAuthCallback() {
                    @Override
                    public final void onFailed(int errorCode, String errorMsg) {
                        JSONObject errorResult2 = new JSONObject();
                        try {
                            errorResult2.put("error_code", errorCode);
                            errorResult2.put("error_msg", errorMsg);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, -2, errorResult2);
                    }

                    @Override
                    public final void onSuccess(JSONObject result) {
                        if (result == null) {
                            JSONObject emptyResult = new JSONObject();
                            try {
                                emptyResult.put("error_code", 90031);
                                emptyResult.put("error_msg", "result_empty");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            LuckyCatJsBridge.this.sendCallbackCode(callbackId, -2, emptyResult);
                            return;
                        }
                        LuckyCatJsBridge.this.sendCallbackCode(callbackId, 0, result);
                    }
                });
            }
        });
    }

    @JsBridgeMethod(name = "is_login")
    public void oldIsLogin(@CallbackId String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", 1);
            jsonObject.put("is_login", LuckyCatSdk.SingletonHolder.getInstance().isLoggedIn() ? 1 : 0);
            sendCallbackMessage(callbackId, jsonObject);
        } catch (JSONException e) {
            sendCallbackWithMessage(callbackId, 0, jsonObject, e.toString());
        }
    }

    @JsBridgeMethod(name = "login")
    public void oldLogin(@CallbackId String callbackId, @JsParam(name = "platform") String platform, @JsParam(name = "enter_from") String enterFrom) {
        Activity activity = this.activityRef != null ? this.activityRef.get() : null;
        if (activity == null) {
            sendCallbackWithMessage(callbackId, 0, null, "context null");
            return;
        }
        // The callback id is stored only after login() has started, so a callback that fires
        // synchronously inside login() sees the earlier value. The new id is then answered by
        // notifyLoginResult the next time the page becomes visible.
        LuckyCatSdk.SingletonHolder.getInstance().login(activity, platform, enterFrom, new ILoginCallback() {
            @Override
            public final void loginFailed(int code, String errMsg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("detail_err_code", code);
                    jsonObject.put("detail_err_msg", errMsg);
                    jsonObject.put("status", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(LuckyCatJsBridge.this.loginCallbackId)) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(LuckyCatJsBridge.this.loginCallbackId, 0, jsonObject, "login failed");
                }
                LuckyCatJsBridge.this.loginCallbackId = null;
            }

            @Override
            public final void loginSuccess() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(LuckyCatJsBridge.this.loginCallbackId)) {
                    LuckyCatJsBridge.this.sendCallbackWithMessage(LuckyCatJsBridge.this.loginCallbackId, 1, jsonObject, "login success");
                }
                LuckyCatJsBridge.this.loginCallbackId = null;
            }
        });
        if (!TextUtils.isEmpty(callbackId)) {
            this.loginCallbackId = callbackId;
        }
    }

    private void registerDownloadHandlers() {
        // With no Activity or no sender this returns early, so these names stay out of
        // methodHandlers, and canHandle accepts them only if the registry has them.
        Context context = this.activityRef.get();
        if (context == null || this.msgSender == null) {
            return;
        }
        // A single handler instance serves all seven download-related names, and it receives the
        // name through the request.
        AppDownloadHandler handler = new AppDownloadHandler(context, this.msgSender);
        this.methodHandlers.put("luckycatCancelDownloadAppAd", handler);
        this.methodHandlers.put("luckycatDownloadAppAd", handler);
        this.methodHandlers.put("luckycatGetDownloadingTask", handler);
        this.methodHandlers.put("luckycatGetInstallStatus", handler);
        this.methodHandlers.put("luckycatSubscribeAppAd", handler);
        this.methodHandlers.put("luckycatUnSubscribeAppAd", handler);
        this.methodHandlers.put("luckycatGetDownloadPauseTask", handler);
    }

    public Map<String, JsMethodHandler> getMethodHandlers() {
        // Returns the live map rather than a copy, so callers that add or remove entries change
        // what dispatch and canHandle see.
        return this.methodHandlers;
    }
}
