/*
 * Issues start tokens that are valid only while the owner stays resumed in the same generation.
 * Both resume() and pause() advance the generation, so a token from an earlier resume never
 * matches again. Callers keep the token from resume() and check it before acting.
 */
package com.galvaro.tv;

/** Hands out start tokens that become stale once the owner pauses or resumes again. */
final class ReceiverStartOwner {
    private boolean resumed;
    private long generation;

    /** Marks the owner active and advances the start generation. */
    long resume() {
        resumed = true;
        // Example: resume gives 1 and pause moves to 2, so token 1 is stale; the next resume gives
        // 3.
        return ++generation;
    }

    /** Invalidates every previously created start token. */
    void pause() {
        resumed = false;
        ++generation;
    }

    /**
     * Requires both the resumed state and an exact generation match.
     */
    boolean current(long token) {
        return resumed && token == generation;
    }

    /** Like {@link #current(long)}, but also requires the owner to be neither stopping nor destroyed. */
    boolean current(long token, boolean stopping, boolean destroyed) {
        return current(token) && !stopping && !destroyed;
    }

    long generation() { return generation; }
    boolean resumed() { return resumed; }
}
