package com.tt.pedometer.game;

import org.json.JSONObject;

/**
 * Plain mutable holder for one session's step payloads. Setters store the given references as they
 * are, with no validation or copying. Every field starts null or 0 until set.
 */
public final class StepDataHolder {

    private String sessionId;
    private JSONObject dailyData;
    private JSONObject rawData;
    private int stepCount;
    private JSONObject extraData;
    private JSONObject resultData;

    private JSONObject getResultData() {
        return this.resultData;
    }

    private void setResultData(JSONObject resultData) {
        this.resultData = resultData;
    }


    private JSONObject getExtraData() {
        return this.extraData;
    }

    private void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }


    private String getSessionId() {
        return this.sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    private JSONObject getDailyData() {
        return this.dailyData;
    }

    private void setDailyData(JSONObject dailyData) {
        this.dailyData = dailyData;
    }


    private JSONObject getRawData() {
        return this.rawData;
    }

    private void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }


    private int getStepCount() {
        return this.stepCount;
    }

    private void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
}
