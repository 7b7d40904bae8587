/*
 * Host-provided outlet into the page. A callback message answers one call by its id, while an
 * event message is sent by event name.
 */
package com.tt.pedometer.game;

import org.json.JSONObject;

/**
 * Passes answers and events into the page; the host's web container implements it.
 */
public interface JsMessageSender {
    void sendCallbackMsg(String callbackId, JSONObject msg);

    void sendEventMsg(String event, JSONObject msg);
}
