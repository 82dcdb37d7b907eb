/*
 * Decides from a version policy whether an installed version code must be blocked and whether a
 * newer one exists. fromFields checks the raw parsed values first, and the constructor then checks
 * that the bounds are ordered.
 */
package com.galvaro.core;

/** Update and minimum-version decision. */
public final class ReleasePolicy {
    public final int minimum;
    public final int latest;
    public final boolean enabled;

    public ReleasePolicy(int minimum, int latest, boolean enabled) {
        if (minimum < 1 || latest < minimum) {
            throw new IllegalArgumentException("Invalid version bounds");
        }
        this.minimum = minimum;
        this.latest = latest;
        this.enabled = enabled;
    }

    /**
     * Blocks every version when the policy is disabled, and otherwise only versions under minimum.
     * Example: with minimum 30 and latest 35, installed 32 runs and is offered an update, while 29
     * is blocked.
     */
    public boolean blocks(int installed) {
        return !enabled || installed < minimum;
    }

    public boolean updateAvailable(int installed) {
        return installed < latest;
    }

    /** Accepts only schema 1, integer versions and a boolean enabled flag. */
    public static ReleasePolicy fromFields(Object schema, Object minimum, Object latest,
                                           Object enabled) {
        if (version(schema) != 1 || !(enabled instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid policy schema");
        }
        return new ReleasePolicy(version(minimum), version(latest), (Boolean) enabled);
    }

    private static int version(Object value) {
        // Only Integer or Long pass, so a fractional or string value is rejected even if it looks
        // whole; the range check keeps the int cast exact.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Version must be an integer");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < 1L || parsed > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Version out of bounds");
        }
        return (int) parsed;
    }
}
