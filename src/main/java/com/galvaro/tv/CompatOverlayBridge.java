/*
 * Keeps at most one overlay provider in a static field and forwards show, caption, layout and hide
 * calls to it, doing nothing when none is bound.
 */
package com.galvaro.tv;

import android.util.Log;

/** In-process link to the compatibility overlay. */
final class CompatOverlayBridge {
    interface Provider {
        boolean showOverlay();
        void setCaption(String safeCaption, String providerName);
        void refreshOverlayLayout();
        void hideOverlay();
    }

    /**
     * Volatile so that a provider bound on one thread is seen by others. Each forwarding call
     * reads it once into a local, so an unbind in between cannot null it mid-call.
     */
    private static volatile Provider provider;

    private CompatOverlayBridge() {}

    static boolean enabled() {
        return OverlayAccess.accessibilityRoute(false, false,
            TvFlags.on(TvFlags.TV_OVERLAY_ACCESSIBILITY));
    }

    static void bind(Provider value) {
        provider = value;
        Log.i("GalvaRoCompat", "Compatibility overlay connected");
    }

    static void unbind(Provider value) {
        // Only the provider currently bound can clear itself, so destroying an older instance does
        // not drop a newer binding.
        if (provider == value) {
            provider = null;
            Log.i("GalvaRoCompat", "Compatibility overlay disconnected");
        }
    }

    /**
     * Needs both a bound provider and the route that enabled derives from the feature flag.
     */
    static boolean connected() { return provider != null && enabled(); }
    static boolean show() {
        Provider current = provider;
        return current != null && current.showOverlay();
    }
    static void caption(String safeCaption, String providerName) {
        Provider current = provider;
        if (current != null) current.setCaption(safeCaption, providerName);
    }
    static void refreshLayout() {
        Provider current = provider;
        if (current != null) current.refreshOverlayLayout();
    }
    static void hide() {
        Provider current = provider;
        if (current != null) current.hideOverlay();
    }
}
