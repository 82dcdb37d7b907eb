/*
 * Works out where the caption window and its background box go when a caption arrives with a
 * target area. Areas are fractions of the screen as {x, y, w, h}, parsed from JSON by parseArea.
 * window turns an area, or the user's saved percent box, into a pixel window; local moves the area
 * into that window's coordinates; box grows the text box to cover it. The cover helpers decide how
 * long, and how opaquely, the box hides the area.
 */
package com.galvaro.tv;

import org.json.JSONObject;

/** Pure caption placement policy. */
final class CaptionPlacement {
    static final float PAD_X = 0.025f, PAD_Y = 0.025f, STILL = 0.004f, MAX_AREA_HEIGHT = 0.30f;
    static final String BLACK = "#000000";
    static final String COVER_CAPABILITY = "caption.cover";
    static final String CAPABILITY = "caption.area";
    static final long COVER_TTL_MS = 1600;

    private CaptionPlacement() {}

    /**
     * Any missing or non-numeric field becomes NaN and fails every comparison, so the area is
     * rejected. Sums may exceed 1 by 0.001, and width and height are then cut back to the screen
     * edge.
     */
    static float[] parseArea(Object area) {
        if (!(area instanceof JSONObject)) return null;
        JSONObject data = (JSONObject) area;
        double x = number(data, "x"), y = number(data, "y");
        double w = number(data, "w"), h = number(data, "h");
        if (x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= 1.001
                && y + h <= 1.001 && h <= MAX_AREA_HEIGHT) {
            return new float[] {(float) x, (float) y, (float) Math.min(w, 1 - x), (float) Math.min(h, 1 - y)};
        }
        return null;
    }

    /** The cover area when covering is on and no explanation is given, else null. */
    static float[] coverArea(Object enabled, String explanation, Object area) {
        return Boolean.TRUE.equals(enabled) && (explanation == null || explanation.isEmpty())
            ? parseArea(area) : null;
    }

    /** Cover deadline, at most COVER_TTL_MS after now. */
    static long coverUntil(long now, long ttl) {
        return now + Math.min(ttl, COVER_TTL_MS);
    }

    /** Whether the cover is still active. */
    static boolean covering(long now, long until, String explanation, float[] area,
                            boolean dismissed) {
        return now < until && (explanation == null || explanation.isEmpty())
            && area != null && !dismissed;
    }

    /** Swaps the factory background for black when the app owns the factory style. */
    static String boxBackground(String background, boolean appOwnedFactory) {
        // The factory background is compared ignoring case.
        return appOwnedFactory && CaptionStyle.FACTORY_BACKGROUND.equalsIgnoreCase(background)
            ? BLACK : background;
    }

    /** Keeps the current area unless an explanation comes with the caption, then takes the new one. */
    static float[] afterCaption(float[] current, String explanation, Object next) {
        // Without an explanation the current area is kept; with one, the new area is parsed and
        // may come back null.
        return explanation == null || explanation.isEmpty() ? current : parseArea(next);
    }

    static int boxAlpha(double storedPercent, boolean coverActive) {
        // Without a cover, the percent is scaled and truncated, so 93 gives 237.15, stored as 237;
        // an active cover is always fully opaque.
        return coverActive ? 255 : (int) (storedPercent * 255d / 100d);
    }

    static float[] areaFor(boolean supported, boolean suppressed, float[] area) {
        return supported && !suppressed ? area : null;
    }

    /** Centers the window on the area, at least the user's saved box size. */
    static int[] window(int width, int height, double boxLeft, double boxTop, double boxWidth,
                        double boxHeight, float[] area) {
        int savedWidth = (int) (width * boxWidth / 100d);
        int savedHeight = (int) (height * boxHeight / 100d);
        if (area == null) {
            return new int[] {(int) (width * boxLeft / 100d), (int) (height * boxTop / 100d),
                savedWidth, savedHeight};
        }
        // Example on 1920x1080 with the default 86x15 box and area {0.1, 0.8, 0.3, 0.1}: r is
        // {192, 864, 768, 972}. The padded width of 672 loses to the saved 1651, and the height
        // stays 162. Centering gives left -345, clamped to 0, and top 837.
        float[] r = pixels(area, width, height);
        int windowWidth = Math.max(1, Math.min(width,
            Math.max(savedWidth, (int) Math.ceil(r[2] - r[0] + width * PAD_X * 2))));
        int windowHeight = Math.max(1, Math.min(height,
            Math.max(savedHeight, (int) Math.ceil(r[3] - r[1] + height * PAD_Y * 2))));
        return new int[] {
            clamp(Math.round((r[0] + r[2]) / 2 - windowWidth / 2f), 0, width - windowWidth),
            clamp(Math.round((r[1] + r[3]) / 2 - windowHeight / 2f), 0, height - windowHeight),
            windowWidth, windowHeight
        };
    }

    static float[] local(float[] area, int width, int height, int[] window) {
        if (area == null || window == null) return null;
        float[] r = pixels(area, width, height);
        return new float[] {r[0] - window[0], r[1] - window[1], r[2] - window[0], r[3] - window[1]};
    }

    /**
     * text and target are {left, top, right, bottom} in window pixels. The result is at least the
     * text box and wide enough for the target plus padding on each side. It is capped at maxW by
     * maxH, centered on the target and kept inside the window.
     */
    static float[] box(float[] text, float[] target, float padX, float padY, float maxW,
                       float maxH) {
        if (target == null) return text;
        float w = Math.min(maxW, Math.max(text[2] - text[0], target[2] - target[0] + padX * 2));
        float h = Math.min(maxH, Math.max(text[3] - text[1], target[3] - target[1] + padY * 2));
        float left = clamp((target[0] + target[2]) / 2 - w / 2, 0, maxW - w);
        float top = clamp((target[1] + target[3]) / 2 - h / 2, 0, maxH - h);
        return new float[] {left, top, left + w, top + h};
    }

    /**
     * Allows half a pixel of slack on each edge.
     */
    static boolean covers(float[] outer, float[] inner) {
        return outer[0] <= inner[0] + 0.5f && outer[1] <= inner[1] + 0.5f
            && outer[2] >= inner[2] - 0.5f && outer[3] >= inner[3] - 0.5f;
    }

    static boolean nearlySame(float[] a, float[] b) {
        if (a == null || b == null) return a == b;
        // Written as a negated <= so that a NaN difference counts as a change.
        for (int i = 0; i < 4; i++) if (!(Math.abs(a[i] - b[i]) <= STILL)) return false;
        return true;
    }

    private static float[] pixels(float[] area, int width, int height) {
        return new float[] {area[0] * width, area[1] * height,
            (area[0] + area[2]) * width, (area[1] + area[3]) * height};
    }

    private static int clamp(int value, int low, int high) {
        // Raising high to at least low makes a range that is too small resolve to low.
        return Math.max(low, Math.min(Math.max(low, high), value));
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(Math.max(low, high), value));
    }

    private static double number(JSONObject root, String key) {
        Object value = root.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }
}
