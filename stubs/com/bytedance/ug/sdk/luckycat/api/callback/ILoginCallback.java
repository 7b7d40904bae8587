// Stand-in for the host SDK's callback type of the same name, with the methods the bridge overrides.
package com.bytedance.ug.sdk.luckycat.api.callback;

public interface ILoginCallback {
    void loginFailed(int code, String errMsg);

    void loginSuccess();
}
