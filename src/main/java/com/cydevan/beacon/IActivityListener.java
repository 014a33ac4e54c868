package com.cydevan.beacon;

/**
 * Hears the app activity's pause and resume, once registered with Globals.
 */
public interface IActivityListener {
    void onPause();
    void onResume();
}
