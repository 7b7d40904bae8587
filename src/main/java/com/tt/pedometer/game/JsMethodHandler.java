/*
 * Handles one page call from its JsRequest and params; hosts supply these through
 * JsBridgeConfig.registerJsBridge.
 */
package com.tt.pedometer.game;

import org.json.JSONObject;

public interface JsMethodHandler {
    boolean handle(JsRequest request, JSONObject param);
}
