/*
 * ServerTimePedometer calls onSyncFinished after both successful and failed syncs.
 */
package com.tt.pedometer.game;

public interface TimeSyncCallback {
    void onSyncFinished();

    void onSyncFailed();
}
