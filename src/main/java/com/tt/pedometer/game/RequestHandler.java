/*
 * Host-supplied network access and identity, used by PedometerCore's request and getIdentity.
 */
package com.tt.pedometer.game;

public interface RequestHandler {
    String request(int i, String str) throws Exception;

    String getIdentity();
}
