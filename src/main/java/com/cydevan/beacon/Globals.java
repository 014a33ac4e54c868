/*
 * Keeps one app-wide activity and a list of listeners, and forwards that activity's resume and
 * pause events to every registered listener while ignoring its other lifecycle events. setActivity
 * must run before getActivity returns anything or runOnUiThread can work, since both read the
 * static field it sets.
 */
package com.cydevan.beacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the app's activity, which the app sets, and passes its pause and resume on to the
 * registered listeners.
 */
public class Globals {

    private static Activity s_activity;
    /**
     * A copy-on-write list lets a listener register or unregister itself from inside onPause or
     * onResume, because each for-each loop walks a snapshot taken when the loop started.
     */
    private static final List<IActivityListener> s_listeners = new CopyOnWriteArrayList<>();

    public static void setActivity(Activity activity) {
        s_activity = activity;
        // Each call registers a new callback object, so calling setActivity twice on one activity
        // would deliver every pause and resume twice.
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                for (IActivityListener l : s_listeners)
                    l.onResume();
            }

            @Override
            public void onActivityPaused(Activity a) {
                for (IActivityListener l : s_listeners)
                    l.onPause();
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    public static Activity getActivity() {
        return s_activity;
    }

    public static void registerActivityListener(IActivityListener listener) {
        s_listeners.add(listener);
    }

    public static void unregisterActivityListener(IActivityListener listener) {
        s_listeners.remove(listener);
    }

    public static void runOnUiThread(Runnable runnable) {
        s_activity.runOnUiThread(runnable);
    }
}
