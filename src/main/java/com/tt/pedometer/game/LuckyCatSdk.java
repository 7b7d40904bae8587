/*
 * Singleton holding the host app's context, flags and the optional services that bridge methods
 * call. init must run first: it sets the context that fillCommonParams, getStatusBarHeight and
 * RedDotManager read, and it registers ActivityTracker for activity lifecycle callbacks. The
 * helpers post toasts to the main thread, open VIEW intents, and route permission results back to
 * their callbacks by request code. Thin wrappers over the account, ad and auth services answer
 * their callback at once when the service is unset.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.bytedance.ug.sdk.luckycat.api.callback.IAuthCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IExcitingVideoAdCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.ILoginCallback;
import com.bytedance.ug.sdk.luckycat.api.callback.IQrScanCallback;
import com.bytedance.ug.sdk.luckycat.api.model.RewardMoney;
import com.bytedance.ug.sdk.luckycat.api.model.ShareInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the bridge needs of the host app: its context, settings and the services it hands in. Every
 * service may stay null; a call that needs a missing one fails through its callback.
 */
public final class LuckyCatSdk {
    public Application application;
    /**
     * Set by init; until then it is null, and methods that read it throw NullPointerException.
     */
    public Context context;
    public boolean debugMode;
    /**
     * When true, the browser container sends visibility events to the page as it resumes and
     * pauses, as the visibility test in BridgeTest shows.
     */
    public boolean useVisibleStatus;
    /* Base address of the reward server, for RewardRequest. */
    public String rewardServerUrl;

    public JsBridgeConfig jsBridgeConfig;
    public ShareConfig shareConfig;
    public ActivateConfig activateConfig;
    public AuthConfig authConfig;
    public QrScanConfig qrScanConfig;
    public AccountConfig accountConfig;
    public AdConfig adConfig;

    /**
     * Pending permission callbacks keyed by request code. This map and nextRequestCode are only
     * touched while holding the map's lock.
     */
    private final Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    /**
     * Starts at 1 and grows by one per request, so every pending request has its own code.
     */
    private int nextRequestCode = 1;

    private LuckyCatSdk() {
    }

    public void init(Application application) {
        this.application = application;
        this.context = application.getApplicationContext();
        // From here on, ActivityTracker's shared instance receives lifecycle callbacks for every
        // activity of the app.
        application.registerActivityLifecycleCallbacks(ActivityTracker.SingletonHolder.getInstance());
    }

    /**
     * The flag is taken in the callers' form; every call gets the same fields.
     */
    public void fillCommonParams(Map<String, Object> params, boolean isApi) {
        params.put("package", context.getPackageName());
        try {
            // If the app's own package cannot be found, the two version keys are left out and the
            // other keys are still filled.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version_name", info.versionName);
            params.put("version_code", info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            PedometerLog.print("luckycat:LuckyCatSdk", e.toString());
        }
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_model", Build.MODEL);
        params.put("device_brand", Build.BRAND);
        // identity comes from PedometerCore's configured handler; the test's handler makes it
        // "user-7".
        params.put("identity", PedometerCore.SingletonHolder.getInstance().getIdentity());
    }

    public void showToast(final Context ctx, final String text) {
        if (ctx == null) {
            return;
        }
        // Posting to the main looper lets bridge calls on background threads show a toast. The
        // toast appears only once the main queue runs, which is why the tests idle before
        // checking.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void sendLogEvent(String name, JSONObject params) {
        // PedometerCore hands the event to the host's ReportListener, as
        // pageEventsReachTheReportListener checks.
        PedometerCore.SingletonHolder.getInstance().reportEvent(name, params);
    }

    /**
     * Returns true only when startActivity did not throw; a null context gives false without
     * trying.
     */
    public boolean openSchema(Context ctx, String uri) {
        if (ctx == null) {
            return false;
        }
        // Uri.parse does not validate its text, so an empty uri still builds an intent and only
        // fails at startActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it Android throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any failure, such as ActivityNotFoundException when no app handles the scheme,
            // becomes false.
            return false;
        }
    }

    /**
     * Uses the same VIEW intent path, so an https url opens in whichever app handles it.
     */
    public boolean openExternalUrl(Activity activity, String url) {
        return openSchema(activity, url);
    }

    public void notifyReward(Context ctx, RewardMoney reward) {
        // A reward of amount 50 shows "+50". reward must not be null.
        showToast(ctx, "+" + reward.amount);
    }

    /**
     * Every permission must be granted; an empty array returns true.
     */
    public boolean hasPermissions(Context ctx, String[] permissions) {
        for (String permission : permissions) {
            if (ctx.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the activity; the host activity hands the answer to onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        int requestCode;
        // Taking the code and storing the callback under one lock keeps two concurrent requests
        // from sharing a code.
        synchronized (permissionCallbacks) {
            requestCode = nextRequestCode++;
            permissionCallbacks.put(requestCode, callback);
        }
        // The request is made after the lock is released. The answer arrives only if the host
        // activity forwards its result to onRequestPermissionsResult.
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (permissionCallbacks) {
            // remove makes each callback fire at most once; an unknown or repeated code finds null
            // and is ignored.
            callback = permissionCallbacks.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // An empty result array, which Android gives when the request is interrupted, counts as
        // denied. Otherwise every entry must be PERMISSION_GRANTED.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public int getStatusBarHeight() {
        // Reads the context set by init.
        return ViewUtils.getStatusBarHeight(context);
    }

    public boolean isLoggedIn() {
        // With no account service the user counts as logged out.
        return accountConfig != null && accountConfig.isLogin();
    }

    public void login(Activity activity, String platform, String enterFrom, ILoginCallback callback) {
        // A missing service is reported through the callback at once, on the caller's thread.
        if (accountConfig == null) {
            callback.loginFailed(-1, "no account service");
            return;
        }
        accountConfig.login(activity, platform, enterFrom, callback);
    }

    public void showExcitingVideoAd(Activity activity, String adRit, String adAliasPosition, String taskKey,
                                    int amount, JSONObject extra, IExcitingVideoAdCallback callback) {
        if (adConfig == null) {
            // When no AdConfig is set, the callback gets the fixed codes 90040 and 0.
            callback.onFailed(90040, 0, "no ad service");
            return;
        }
        adConfig.showExcitingVideoAd(activity, adRit, adAliasPosition, taskKey, amount, extra, callback);
    }

    public void authWeChat(IAuthCallback callback) {
        if (authConfig == null) {
            callback.onFailed(-1, "no auth service");
            return;
        }
        authConfig.authWeChat(callback);
    }

    /**
     * The host fills the handlers map with its own JsMethodHandlers, as the test's hostMethod
     * shows, and those handlers answer through sender.
     */
    public interface JsBridgeConfig {
        void registerJsBridge(Activity activity, WebView webView, Map<String, JsMethodHandler> handlers, JsMessageSender sender);
    }

    public interface ShareConfig {
        boolean share(Activity activity, ShareInfo shareInfo);
    }

    public interface ActivateConfig {
        void activate(String scene, int status);

        void syncTime(String scene);
    }

    public interface AuthConfig {
        void authAlipay(String authInfo, IAuthCallback callback);

        void authWeChat(IAuthCallback callback);
    }

    public interface QrScanConfig {
        void startQrScan(Activity activity, IQrScanCallback callback);
    }

    public interface AccountConfig {
        boolean isLogin();

        void login(Activity activity, String platform, String enterFrom, ILoginCallback callback);
    }

    public interface AdConfig {
        void showExcitingVideoAd(Activity activity, String adRit, String adAliasPosition, String taskKey,
                                 int amount, JSONObject extra, IExcitingVideoAdCallback callback);
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * The instance is created when the holder class loads, and getInstance always returns that one
     * object.
     */
    public static final class SingletonHolder {
        private static final LuckyCatSdk instance = new LuckyCatSdk();

        private SingletonHolder() {
        }

        public static LuckyCatSdk getInstance() {
            return instance;
        }
    }
}
