/*
 * Hosts the caption overlay as an accessibility overlay window and registers itself with
 * CompatOverlayBridge as the overlay provider while it is connected. On connect it loads the
 * flags, binds, and may reopen the main screen once. Other code then drives showOverlay,
 * setCaption, refreshOverlayLayout and hideOverlay through the bridge. view is non-null only while
 * a window has been added, and each method checks it first.
 */
package com.galvaro.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that shows GalvaRo's own caption overlay window.
 * It ignores accessibility events.
 */
public final class CompatAccessibilityService extends AccessibilityService
        implements CompatOverlayBridge.Provider {
    private WindowManager windows;
    private SubtitleView view;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        SharedPreferences preferences = getSharedPreferences("bridge", MODE_PRIVATE);
        TvFlags.load(preferences);
        CompatOverlayBridge.bind(this);
        returnToSetup(preferences);
    }

    /** Reopens the main screen once if setup was waiting for this service. */
    private void returnToSetup(SharedPreferences preferences) {
        if (!preferences.getBoolean("accessibilitySetupPending", false)) return;
        // The flag is cleared before the activity starts, so a failed start is not retried on the
        // next connect.
        preferences.edit().remove("accessibilitySetupPending").apply();
        try {
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (RuntimeException ignored) {
            // Returning to setup is best effort.
        }
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        remove();
        CompatOverlayBridge.unbind(this);
        super.onDestroy();
    }

    @Override public boolean showOverlay() {
        // Repeated calls keep the existing window and report success.
        if (view != null) return true;
        try {
            windows = (WindowManager) getSystemService(WINDOW_SERVICE);
            view = new SubtitleView(this);
            windows.addView(view, OverlayService.layout(this, windows,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY));
            return true;
        } catch (RuntimeException error) {
            // A failed add leaves no half-set view behind, so a later call can try again.
            remove();
            return false;
        }
    }

    @Override public void setCaption(String safeCaption, String providerName) {
        if (view != null) view.caption(safeCaption, providerName);
    }

    @Override public void refreshOverlayLayout() {
        if (view != null) {
            // windows is always set while view is non-null, because showOverlay assigns it first.
            windows.updateViewLayout(view, OverlayService.layout(this, windows,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY));
        }
    }

    @Override public void hideOverlay() { remove(); }

    private void remove() {
        // The attachment check skips removing a view the window manager no longer holds; view is
        // cleared either way.
        if (view != null && windows != null && view.isAttachedToWindow()) {
            windows.removeView(view);
        }
        view = null;
    }
}
