/*
 * Callbacks through which PedometerCore hands errors and named JSON events to the host app.
 */
package com.tt.pedometer.game;

import org.json.JSONObject;

public interface ReportListener {
    void onEvent(String event, JSONObject jsonObject);

    void onFinish();

    void onError(int exceptionId, String leavingMessage, String errorMessage);
}
