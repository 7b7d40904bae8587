/*
 * Mutable container pairing a session id and step count with several JSON payloads; it has no
 * logic beyond getters and setters.
 */
package com.tt.pedometer.game;

import org.json.JSONObject;

public final class StepDataHolder {

    private String sessionId;
    private JSONObject dailyData;
    private JSONObject rawData;
    /**
     * Defaults to 0 until set; the JSON fields and the session id start as null.
     */
    private int stepCount;
    private JSONObject extraData;
    private JSONObject resultData;

    public JSONObject getResultData() {
        return this.resultData;
    }

    /**
     * Setters keep the caller's reference, so later edits to that JSONObject show through the
     * getters.
     */
    public void setResultData(JSONObject resultData) {
        this.resultData = resultData;
    }


    public JSONObject getExtraData() {
        return this.extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }


    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    public JSONObject getDailyData() {
        return this.dailyData;
    }

    public void setDailyData(JSONObject dailyData) {
        this.dailyData = dailyData;
    }


    public JSONObject getRawData() {
        return this.rawData;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }


    public int getStepCount() {
        return this.stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
}
