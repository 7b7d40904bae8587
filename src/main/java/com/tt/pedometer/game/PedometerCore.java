/*
 * Process-wide holder for the host app's request handler, report listener and application context,
 * created eagerly in SingletonHolder. PedometerManager.init fills it. Callers then use request,
 * getIdentity, reportError and reportEvent, which fall back to null, an empty string or no action
 * while the matching collaborator is absent.
 */
package com.tt.pedometer.game;

import android.content.Context;

import org.json.JSONObject;

public final class PedometerCore {
    public RequestHandler requestHandler;
    public ReportListener reportListener;
    public Context appContext;

    private PedometerCore() {
    }

    public static PedometerCore getInstance() {
        return SingletonHolder.getInstance();
    }

    private void setRequestHandler(RequestHandler handler) {
        this.requestHandler = handler;
    }

    /**
     * Keeps the application context rather than the passed one. A null config leaves any handler
     * and listener from an earlier call in place.
     */
    public final void init(Context context, PedometerConfig config) {
        appContext = context.getApplicationContext();
        if (config != null) {
            requestHandler = config.requestHandler;
            reportListener = config.reportListener;
        }
    }

    public final boolean hasRequestHandler() {
        if (requestHandler != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when no handler is set; otherwise any exception thrown by the handler reaches
     * the caller.
     */
    public final String request(int i, String str) throws Exception {
        if (requestHandler != null) {
            int type = 20480;
            return requestHandler.request(type, str);
        }
        return null;
    }

    public final String getIdentity() {
        if (requestHandler != null) {
            return requestHandler.getIdentity();
        }
        return "";
    }

    public final void reportError(int exceptionId, String leavingMessage, String errorMessage) {
        if (reportListener != null) {
            reportListener.onError(exceptionId, leavingMessage, errorMessage);
        }
    }

    public final void reportEvent(String event, JSONObject jsonObject) {
        if (reportListener != null) {
            reportListener.onEvent(event, jsonObject);
        }
    }

    private Context getAppContext() {
        return appContext;
    }

    public static final class SingletonHolder {
        private static PedometerCore instance = new PedometerCore();

        private SingletonHolder() {
        }

        public static PedometerCore getInstance() {
            return instance;
        }
    }
}
