// Stand-in for the host SDK's callback type of the same name, with the methods the bridge overrides.
package com.bytedance.ug.sdk.luckycat.api.callback;

public interface IQrScanCallback {
    void onSuccess(boolean jumpSucc, String jumpUrl, String rawData);

    /* The scan failed. */
    void onSuccess(int errorCode, String errorMsg);
}
