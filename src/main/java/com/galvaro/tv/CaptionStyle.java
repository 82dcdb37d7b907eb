/*
 * Holds the caption window's layout and look, read from and written to preferences as one JSON
 * object. Position and size are percentages of the screen. parse checks every field, and json
 * writes them all back in a form parse can read again. load falls back to older single keys when
 * the JSON is missing or invalid.
 */
package com.galvaro.tv;

import android.content.SharedPreferences;

/** Caption window position, size, font and colors. */
final class CaptionStyle {
    static final double BIG_CLEAR_LEFT = 2, BIG_CLEAR_TOP = 62;
    static final double FACTORY_LEFT = 7, FACTORY_TOP = 60;
    /** Factory caption background. */
    static final String FACTORY_BACKGROUND = "#141E2B";

    double left = FACTORY_LEFT, top = FACTORY_TOP, width = 86, height = 15, font = 32, opacity = 93;
    double textOpacity = 100;
    String family = "sans-serif", foreground = "#FFFFFF", background = FACTORY_BACKGROUND;
    boolean bold = false; boolean auto = true;

    /**
     * True at the default spot, with top 60 and left 7, or flush against the right edge for boxes
     * wider than 93 (width 96 needs left 4). Also true at the big-clear spot, left 2 and top 62.
     */
    boolean factoryPosition() {
        return (Math.abs(top - FACTORY_TOP) < .001
                && Math.abs(left - Math.min(FACTORY_LEFT, 100 - width)) < .001)
            || (Math.abs(left - BIG_CLEAR_LEFT) < .001
                && Math.abs(top - BIG_CLEAR_TOP) < .001);
    }

    static CaptionStyle load(SharedPreferences preferences) {
        try {
            // A missing entry yields an empty string, which fails to parse and also takes the
            // fallback path.
            return parse(new org.json.JSONObject(preferences.getString("captionStyle", "")));
        } catch (Exception ignored) {
            CaptionStyle fallback = new CaptionStyle();
            fallback.top = preferences.getInt("top", 60);
            fallback.height = preferences.getInt("height", 15);
            fallback.font = preferences.getInt("font", 32);
            // The legacy keys hold no left or width, so those keep their defaults and auto follows
            // from the loaded top.
            fallback.auto = fallback.factoryPosition();
            return fallback;
        }
    }

    static CaptionStyle parse(org.json.JSONObject style) throws Exception {
        return parse(style, null);
    }

    static CaptionStyle parse(org.json.JSONObject style, CaptionStyle current) throws Exception {
        CaptionStyle next = new CaptionStyle();
        // Each numeric key is required and must be finite and inside its range, or parsing throws;
        // only textOpacity is optional.
        next.left = number(style, "left", 0, 60);
        next.top = number(style, "top", 0, 92);
        next.width = number(style, "width", 40, 100);
        next.height = number(style, "height", 8, 30);
        next.font = number(style, "font", 16, 56);
        next.opacity = number(style, "opacity", 0, 100);
        next.textOpacity = com.galvaro.core.TextOpacity.percent(style.opt("textOpacity"));
        // Example: left 20 with width 86 sums to 106 and is rejected; the 0.01 slack absorbs
        // rounding.
        if (next.left + next.width > 100.01 || next.top + next.height > 100.01) {
            throw new IllegalArgumentException("bounds");
        }
        next.family = style.getString("family");
        next.bold = style.getBoolean("bold");
        if (!next.family.equals("sans-serif") && !next.family.equals("serif")
                && !next.family.equals("monospace")) {
            throw new IllegalArgumentException("font");
        }
        // With a current style, a malformed color keeps the current one; without one, parsing
        // throws.
        next.foreground = color(style.getString("foreground"),
            current == null ? null : current.foreground);
        next.background = color(style.getString("background"),
            current == null ? null : current.background);
        // Profiles without the field derive it from their position.
        Object storedAuto = style.opt("auto");
        next.auto = storedAuto instanceof Boolean ? (Boolean) storedAuto : next.factoryPosition();
        return next;
    }

    private static String color(String value, String current) {
        // Only # followed by exactly six hex digits is accepted, so three-digit or alpha forms are
        // not.
        if (value.matches("#[0-9A-Fa-f]{6}")) return value;
        if (current != null) return current;
        throw new IllegalArgumentException("color");
    }

    private static double number(org.json.JSONObject source, String key, double low, double high)
            throws Exception {
        double value = source.getDouble(key);
        if (!Double.isFinite(value) || value < low || value > high) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    org.json.JSONObject json() throws Exception {
        return new org.json.JSONObject()
            .put("left", left).put("top", top).put("width", width).put("height", height)
            .put("font", font).put("opacity", opacity)
            .put("textOpacity", textOpacity)
            .put("family", family).put("bold", bold)
            .put("foreground", foreground).put("background", background)
            .put("auto", auto);
    }
}
