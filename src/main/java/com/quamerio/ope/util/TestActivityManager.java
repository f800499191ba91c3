/*
 * Keeps one process-wide instance that remembers the current activity through a weak reference, so
 * the stored activity can still be garbage-collected once it is destroyed.
 */
package com.quamerio.ope.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class TestActivityManager {

    private static final TestActivityManager instance = new TestActivityManager();
    private WeakReference<Activity> currentActivity;

    public static TestActivityManager getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
