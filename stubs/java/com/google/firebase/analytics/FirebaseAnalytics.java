/*
 * Stand-in for Firebase Analytics, which no registry here serves. It holds only the members that
 * Telemetry calls and logs what it is given, so a run's log shows each event. Nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /** Names of the standard event parameters. */
    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        private Param() {}
    }

    /** Names of the standard events. */
    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
        private Event() {}
    }

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "collection enabled " + enabled);
    }

    public void logEvent(String name, Bundle parameters) {
        Log.i(TAG, "event " + name + " " + parameters);
    }
}
