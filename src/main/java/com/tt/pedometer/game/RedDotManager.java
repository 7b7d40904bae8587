/*
 * Singleton whose showDot stores true under "key_red_dot_" followed by the key in
 * PendantViewPrefs; nothing here ever clears the flag.
 */
package com.tt.pedometer.game;

/**
 * Marks a red dot as shown in PendantViewPrefs, where the pendant reads it.
 */
public final class RedDotManager {

    private RedDotManager() {
    }

    public void showDot(String key) {
        // Reads LuckyCatSdk's context, so init must have run first. The key "task" writes
        // key_red_dot_task.
        PendantViewPrefs.getInstance(LuckyCatSdk.SingletonHolder.getInstance().context).putBoolean("key_red_dot_" + key, true);
    }

    public static final class SingletonHolder {
        private static final RedDotManager instance = new RedDotManager();

        private SingletonHolder() {
        }

        public static RedDotManager getInstance() {
            return instance;
        }
    }
}
