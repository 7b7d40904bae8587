/*
 * Holds the request handler and report listener that PedometerCore copies during init; a config
 * can only be built through the nested Builder.
 */
package com.tt.pedometer.game;

public final class PedometerConfig {
    public RequestHandler requestHandler;
    public ReportListener reportListener;

    public final RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public final ReportListener getReportListener() {
        return reportListener;
    }

    private PedometerConfig() {
    }

    /**
     * Each builder wraps one config object, and build returns that same object, so setter calls
     * made after build still change the config already handed out.
     */
    public static final class Builder {
        public PedometerConfig config = new PedometerConfig();

        public final Builder setRequestHandler(RequestHandler handler) {
            config.requestHandler = handler;
            return this;
        }

        public final Builder setReportListener(ReportListener listener) {
            config.reportListener = listener;
            return this;
        }

        public final PedometerConfig build() {
            return config;
        }
    }
}
