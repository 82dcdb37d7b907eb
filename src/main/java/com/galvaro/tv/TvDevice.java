/*
 * Decides whether the device is a television. Either the leanback system feature or the television
 * UI mode is enough. A missing UiModeManager counts as undefined mode.
 */
package com.galvaro.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

final class TvDevice {
    private TvDevice() {}

    static boolean isTelevision(Context context) {
        var manager = context.getSystemService(UiModeManager.class);
        return isTelevision(context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                manager == null ? Configuration.UI_MODE_TYPE_UNDEFINED
                        : manager.getCurrentModeType());
    }

    /**
     * Pure form of the check, taking the feature flag and mode type directly.
     */
    static boolean isTelevision(boolean leanback, int uiMode) {
        return leanback || uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
