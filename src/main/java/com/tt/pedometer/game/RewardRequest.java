/*
 * Claims a task reward and reports the result through IGetRewardCallback. run reads the server
 * base URL at call time, then runs the HTTP POST synchronously on the same thread through
 * HttpRequest.run, so it belongs on a background thread such as TaskExecutor's. Transport failures
 * pass through unchanged, while the server's answers are judged by err_no.
 */
package com.tt.pedometer.game;

import com.bytedance.ug.sdk.luckycat.api.callback.IGetRewardCallback;

import org.json.JSONObject;

/**
 * Claims the reward of a task from the reward server (LuckyCatSdk.rewardServerUrl): POST
 * {url}/task/done/{taskKey} with the task's data; the answer is {"err_no", "err_tips", "data"}.
 */
public final class RewardRequest implements Runnable {
    private final String taskKey;
    private final JSONObject data;
    private final IGetRewardCallback callback;

    public RewardRequest(String taskKey, JSONObject data, IGetRewardCallback callback) {
        this.taskKey = taskKey;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        String server = LuckyCatSdk.SingletonHolder.getInstance().rewardServerUrl;
        // With no server configured, the call fails at once with -1 and makes no network call.
        if (server == null) {
            callback.onFailed(-1, "no reward server");
            return;
        }
        // data must not be null, because its JSON text becomes the body. For example, taskKey
        // "sign" posts to {url}/task/done/sign.
        new HttpRequest(server + "/task/done/" + taskKey, "POST", data.toString(), "application/json",
                new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject answer = new JSONObject(result);
                            // A missing err_no defaults to -1, so only an explicit 0 counts as
                            // success. data may still be null on success.
                            if (answer.optInt("err_no", -1) == 0) {
                                callback.onSuccess(answer.optJSONObject("data"));
                            } else {
                                callback.onFailed(answer.optInt("err_no", -1), answer.optString("err_tips"));
                            }
                        } catch (Exception e) {
                            // A body that is not JSON reports -1 with the parse error's text.
                            callback.onFailed(-1, e.toString());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        callback.onFailed(errorCode, errorMessage);
                    }
                }).run();
    }
}
