/*
 * Turns a stored text opacity into a 0-100 percent and into a 0-255 alpha value.
 */
package com.galvaro.core;

/** Pure text-opacity validation. */
public final class TextOpacity {
    private TextOpacity() {}

    /** Missing, non-numeric or non-finite values mean 100; others are clamped to 0-100. */
    public static double percent(Object stored) {
        double value = stored instanceof Number ? ((Number) stored).doubleValue() : 100d;
        return Double.isFinite(value) ? Math.max(0d, Math.min(100d, value)) : 100d;
    }

    public static int alpha(double percent) {
        // Clamps the value again first, then rounds: 50 percent gives 127.5, which rounds to 128.
        return (int) Math.round(percent(percent) * 255d / 100d);
    }
}
