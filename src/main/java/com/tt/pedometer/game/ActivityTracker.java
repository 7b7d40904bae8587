/*
 * Tracks the most recently resumed activity as an application-wide singleton that receives
 * activity lifecycle callbacks. Only resume and destroy change its state: a resume replaces the
 * tracked activity, and destroying that same activity clears it. getTopActivity therefore returns
 * the last resumed activity that is still alive, or null.
 */
package com.tt.pedometer.game;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Remembers the last resumed activity.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference, so tracking an activity does not keep it alive; get() returns null once it
     * has been collected.
     */
    private WeakReference<Activity> topActivity = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity's own destruction clears the reference. Pausing or stopping it
        // leaves it as the top activity.
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<>(null);
        }
    }

    public static final class SingletonHolder {
        private static final ActivityTracker instance = new ActivityTracker();

        private SingletonHolder() {
        }

        public static ActivityTracker getInstance() {
            return instance;
        }
    }
}
