/*
 * Names and fills the pedometer's analytics events and hands each one to
 * PedometerCore.reportEvent. Each method maps to one fixed event name; most send an empty object,
 * and the others carry one or two fields.
 */
package com.tt.pedometer.game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pedometer's events to the host's ReportListener through PedometerCore.
 */
final class StepLogger {

    private StepLogger() {
    }

    static void log(String event) {
        send("ug_sdk_pedometer_log_event", "event", event);
    }

    static void log(boolean supported, String reason) {
        JSONObject params = new JSONObject();
        try {
            // Booleans are sent as 1 or 0. A null reason leaves its key out, because org.json's
            // put with a null value removes the key.
            params.put("is_support", supported ? 1 : 0);
            params.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PedometerCore.SingletonHolder.getInstance().reportEvent("ug_sdk_pedometer_is_support_event", params);
    }

    static void result(boolean hasSensor) {
        send("ug_sdk_pedometer_init_result_event", "has_sensor", hasSensor ? 1 : 0);
    }

    static void start() {
        send("ug_sdk_pedometer_start_event", null, null);
    }

    static void stepCountRequested() {
        send("ug_sdk_pedometer_get_today_step_event", null, null);
    }

    static void listenerSet() {
        send("ug_sdk_pedometer_set_listener_event", null, null);
    }

    static void stopped() {
        send("ug_sdk_pedometer_stop_event", null, null);
    }

    private static void send(String name, String key, Object value) {
        JSONObject params = new JSONObject();
        try {
            // A null key sends an empty object, as start and stopped do.
            if (key != null) {
                params.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PedometerCore.SingletonHolder.getInstance().reportEvent(name, params);
    }
}
