/*
 * Wraps analytics and crash reporting behind static calls that never throw to callers. initialize
 * must run first. If it fails, the failure is logged, analytics stays null, and screen and event
 * silently do nothing. error fetches the crash reporter on its own, so it works whether or not
 * initialize succeeded.
 */
package com.galvaro.tv;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

final class Telemetry {
    private static FirebaseAnalytics analytics;
    private Telemetry() {}

    static void initialize(Context context) {
        try {
            analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            // Collection is switched on explicitly, and the custom keys attach the surface and
            // release to every later crash report.
            analytics.setAnalyticsCollectionEnabled(true);
            var crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);
            crashlytics.setCustomKey("surface", "android_tv");
            crashlytics.setCustomKey("release",
                    BuildConfig.VERSION_NAME + "-" + BuildConfig.VERSION_CODE);
        } catch (RuntimeException ignored) {
            Log.w("GalvaRoTelemetry", "Firebase diagnostics unavailable", ignored);
        }
    }

    static void screen(String name) {
        if (analytics == null) return;
        var parameters = new Bundle();
        // Logs the standard screen-view event with the given name and a fixed screen class.
        parameters.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        parameters.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "GalvaRoTV");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, parameters);
    }

    static void event(String name, String state) {
        if (analytics == null) return;
        var parameters = new Bundle();
        // Custom events carry a single "state" parameter.
        parameters.putString("state", state);
        analytics.logEvent(name, parameters);
    }

    static void error(String stage, Throwable error) {
        try {
            var crashlytics = FirebaseCrashlytics.getInstance();
            // The stage key is overwritten on each call, so later reports carry the most recent
            // stage.
            crashlytics.setCustomKey("stage", stage);
            crashlytics.recordException(error);
        } catch (RuntimeException ignored) {}
    }
}
