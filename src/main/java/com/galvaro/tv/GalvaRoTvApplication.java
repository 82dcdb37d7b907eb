/*
 * Runs T.initialize and then telemetry setup once per process, before activities and services are
 * created.
 */
package com.galvaro.tv;

import android.app.Application;

public final class GalvaRoTvApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        T.initialize(this);
        Telemetry.initialize(this);
    }
}
