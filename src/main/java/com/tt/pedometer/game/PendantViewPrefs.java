/*
 * Gives each preferences file name one shared wrapper, kept in a static map, and offers typed
 * reads and writes on it. Public access goes through getInstance, so the flags and dates used by
 * PedometerManager and SensorPedometer all live in the one file named by PREFS_NAME.
 */
package com.tt.pedometer.game;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cached SharedPreferences wrapper, with one instance per file name. The put methods use apply,
 * which returns before the data reaches disk. remove uses commit and reports whether the write
 * succeeded.
 */
public class PendantViewPrefs {

    private static final String PREFS_NAME = "ug_pendant_view.prefs";
    /**
     * Cache keyed by file name. Entries are never removed, so one wrapper lasts for the life of
     * the process.
     */
    private static Map<String, PendantViewPrefs> instances = new HashMap<>();
    private SharedPreferences prefs;

    private PendantViewPrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PendantViewPrefs getInstance(Context context) {
        return getNamedInstance(context, PREFS_NAME);
    }

    /**
     * Double-checked lookup. The unlocked read skips the lock once an entry exists, and the second
     * read under the lock stops two threads from both creating a wrapper for the same name. Only
     * the first caller's context opens the file; later contexts are ignored.
     */
    private static PendantViewPrefs getNamedInstance(Context context, String name) {
        PendantViewPrefs inst;
        if ((inst = instances.get(name)) == null) {
            synchronized (PendantViewPrefs.class) {
                if ((inst = instances.get(name)) == null) {
                    inst = new PendantViewPrefs(context, name);
                    instances.put(name, inst);
                }
            }
        }
        return inst;
    }

    public final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putStringSet(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    private void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public final void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * The Boolean default is unboxed for the SharedPreferences call, so passing null throws a
     * NullPointerException.
     */
    public final boolean getBoolean(String key, Boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public final String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private Set<String> getStringSet(String key, Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    public final int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    private boolean contains(String key) {
        return prefs.contains(key);
    }

    private boolean remove(String key) {
        // commit writes synchronously and returns false if the write fails.
        return prefs.edit().remove(key).commit();
    }

    private Map<String, ?> getAll() {
        return prefs.getAll();
    }
}
