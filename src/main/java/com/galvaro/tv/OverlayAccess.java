/*
 * Pure decision functions, with no state, that pick the overlay mode, the probe outcome and which
 * settings screen to open. Callers pass in every platform fact, which keeps each rule a plain
 * boolean or enum result.
 */
package com.galvaro.tv;

import android.os.Build;

/** Decision helpers for choosing, probing and routing the overlay permission. */
final class OverlayAccess {
    private OverlayAccess() { }

    enum Mode { STANDARD, COMPATIBILITY, NONE }

    enum ProbeStatus { WAITING, SUCCEEDED, FAILED }

    enum SettingsRoute { COMPATIBILITY, STANDARD }

    /**
     * True when explicitly requested, or when there is no standard overlay but accessibility is
     * available.
     */
    static boolean accessibilityRoute(boolean explicit, boolean standardOverlay,
            boolean accessibility) {
        return explicit || (!standardOverlay && accessibility);
    }

    /**
     * Help opens the guide first only when the standard overlay is available and accessibility is
     * not.
     */
    static boolean guideFirst(boolean help, boolean standardOverlay, boolean accessibility) {
        return help && standardOverlay && !accessibility;
    }

    static boolean mayProbeStandardOverlay(boolean standard, boolean recoveryProbe) {
        return standard || recoveryProbe;
    }

    /** Standard overlay wins; compatibility needs both of the other conditions. */
    static Mode resolve(boolean standard, boolean accessibility, boolean bridgeConnected) {
        if (standard) return Mode.STANDARD;
        // Without the standard overlay, compatibility needs both accessibility and bridgeConnected;
        // either one alone gives NONE.
        return accessibility && bridgeConnected ? Mode.COMPATIBILITY : Mode.NONE;
    }

    /** Succeeds once granted; keeps waiting until the deadline, then fails. */
    static ProbeStatus probeStatus(boolean granted, long now, long deadline) {
        if (granted) return ProbeStatus.SUCCEEDED;
        return now < deadline ? ProbeStatus.WAITING : ProbeStatus.FAILED;
    }

    /** Whether the system settings app refused a requested grant on API 29 to 33. */
    static boolean refusedBySystem(boolean requested, boolean granted, int sdk,
            String grantingPackage) {
        // Q and TIRAMISU are API levels 29 and 33. All four conditions must hold, so a grant from
        // any other package never counts as refused.
        return requested && !granted && sdk >= Build.VERSION_CODES.Q
                && sdk <= Build.VERSION_CODES.TIRAMISU
                && "com.android.settings".equals(grantingPackage);
    }

    /** Picks the settings screen to open for the activated mode. */
    static SettingsRoute compatibilitySettingsRoute(boolean standardActivated) {
        // Once the standard overlay is active, it routes to the standard settings screen.
        return standardActivated ? SettingsRoute.STANDARD : SettingsRoute.COMPATIBILITY;
    }
}
