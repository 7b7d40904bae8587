// Stand-in for the host app's web container: it hosts the page in a WebView and joins the page to
// LuckyCatJsBridge, the way a host app does.
package com.bytedance.ug.sdk.luckycat.impl.browser;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tt.pedometer.game.JsMessageSender;
import com.tt.pedometer.game.JsRequest;
import com.tt.pedometer.game.LuckyCatJsBridge;
import com.tt.pedometer.game.LuckyCatSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckyCatBrowserActivity extends Activity {
    /* Every message passed into the page is logged under this tag as well. */
    public static final String TAG = "LuckyCatBrowser";
    public static final String JS_INTERFACE = "JsBridge";
    public WebView webView;
    public TextView titleBar;
    public LuckyCatJsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TextView(this);
        titleBar.setText(getIntent().getStringExtra("title"));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(titleBar);
        root.addView(webView, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
        jsBridge = new LuckyCatJsBridge(this, webView, new JsMessageSender() {
            @Override
            public void sendCallbackMsg(String callbackId, JSONObject msg) {
                toPage("callback", "__callback_id", callbackId, msg);
            }

            @Override
            public void sendEventMsg(String event, JSONObject msg) {
                toPage("event", "__event_id", event, msg);
            }
        });
        webView.addJavascriptInterface(this, JS_INTERFACE);
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    private void toPage(String type, String idKey, String id, JSONObject params) {
        final JSONObject message = new JSONObject();
        try {
            message.put("__msg_type", type).put(idKey, id).put("__params", params);
        } catch (JSONException e) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, message.toString());
                webView.evaluateJavascript("window.JsBridge && JsBridge._handleMessageFromApp(" + message + ")", null);
            }
        });
    }

    /**
     * A message from the page: {"func", "type", "callback_id", "params"}. A sync answer goes back
     * under the same callback id.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            final JsRequest request = new JsRequest(json.optString("func"), json.optString("type"), json.optString("callback_id"));
            final JSONObject params = json.optJSONObject("params") != null ? json.optJSONObject("params") : new JSONObject();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (jsBridge.dispatch(request, params)) {
                        toPage("callback", "__callback_id", request.callbackId, params);
                    }
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "not a page message: " + message);
        }
    }

    /**
     * Hides a part of this screen: "title_bar" or "web_view".
     */
    public void a(String view) {
        if ("title_bar".equals(view)) {
            titleBar.setVisibility(View.GONE);
        } else if ("web_view".equals(view)) {
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        jsBridge.onPageVisible();
    }

    @Override
    protected void onPause() {
        super.onPause();
        jsBridge.onPageInvisible();
    }

    @Override
    protected void onDestroy() {
        jsBridge.unregister();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LuckyCatSdk.SingletonHolder.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
