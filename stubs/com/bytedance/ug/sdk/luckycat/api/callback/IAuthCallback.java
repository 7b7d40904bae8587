// Stand-in for the host SDK's callback type of the same name, with the methods the bridge overrides.
package com.bytedance.ug.sdk.luckycat.api.callback;

import org.json.JSONObject;

public interface IAuthCallback {
    void onFailed(int errorCode, String errorMsg);

    void onSuccess(JSONObject result);
}
