/*
 * Keeps one caption per strictly increasing sequence number until its time-to-live passes. reset
 * forgets the sequence, while resume only revokes the text and offers the next number.
 */
package com.galvaro.core;

/** Latest accepted caption, kept until its time-to-live runs out; older sequences are rejected. */
public final class CaptionLease {
    private long sequence = -1;
    private long expiresAt;
    private String text = "";

    public synchronized void reset() {
        sequence = -1;
        expiresAt = 0;
        text = "";
    }

    /** Returns the next generation while revoking the active lease. */
    public synchronized long resume() {
        expiresAt = 0;
        text = "";
        return sequence + 1;
    }

    public synchronized boolean accept(long generation, String caption,
                                       long ttlMs, long now) {
        // Refuses stale or negative generations, null or over-1200-character captions, and TTLs
        // outside 100–3000 ms; accepted text is normalized like gate text.
        if (generation <= sequence || generation < 0 || caption == null
                || caption.length() > 1200 || ttlMs < 100 || ttlMs > 3000) return false;
        sequence = generation;
        text = CaptionGate.normalize(caption);
        expiresAt = now + ttlMs;
        return true;
    }

    public synchronized String current(long now) {
        return now < expiresAt ? text : "";
    }
}
