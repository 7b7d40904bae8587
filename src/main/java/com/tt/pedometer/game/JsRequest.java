/*
 * Plain mutable holder passed to JsMethodHandler.handle. A handler answers the call by passing
 * callbackId to JsMessageSender.sendCallbackMsg, as the test's host handler does.
 */
package com.tt.pedometer.game;

/**
 * One call from the page: the bridge method's name, the call type and the id its answer goes to.
 */
public final class JsRequest {
    public String methodName;
    public String type;
    public String callbackId;

    public JsRequest(String methodName, String type, String callbackId) {
        this.methodName = methodName;
        this.type = type;
        this.callbackId = callbackId;
    }
}
