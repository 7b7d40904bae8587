// Stand-in for the host SDK's callback type of the same name, with the methods the bridge overrides.
package com.bytedance.ug.sdk.luckycat.api.callback;

public interface IExcitingVideoAdCallback {
    void onFailed(int code, int detailCode, String errMsg);

    /* verified: the video was watched to its end, so the reward may be claimed. */
    void onSuccess(boolean verified);
}
