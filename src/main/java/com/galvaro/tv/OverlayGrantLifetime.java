/*
 * Keeps a one-way revoked flag and a one-time stop claim, both atomic so that concurrent callers
 * agree. Only the standard platform-grant mode can be revoked. After revocation, permits() stays
 * false, and exactly one claimStop() call returns true.
 */
package com.galvaro.tv;

import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks whether a required platform overlay grant has been lost. */
final class OverlayGrantLifetime {
    enum Mode { STANDARD_PLATFORM_GRANT, APPROVED_OEM_PROBE, COMPATIBILITY }

    private final Mode mode;
    private final AtomicBoolean revoked = new AtomicBoolean();
    private final AtomicBoolean stopClaimed = new AtomicBoolean();

    OverlayGrantLifetime(Mode mode) {
        if (mode == null) throw new IllegalArgumentException("overlay mode required");
        this.mode = mode;
    }

    boolean requiresPlatformGrant() { return mode == Mode.STANDARD_PLATFORM_GRANT; }

    /** Admits every non-platform path; fail-closes irreversibly once a platform grant is lost. */
    boolean permits(boolean platformGrantCurrentlyHeld) {
        // The flag is never cleared, so later calls with the grant held again still return false.
        if (requiresPlatformGrant() && !platformGrantCurrentlyHeld) revoked.set(true);
        return !revoked.get();
    }

    /** After revocation, lets exactly one caller claim the stop. */
    boolean claimStop() { return revoked.get() && stopClaimed.compareAndSet(false, true); }
}
