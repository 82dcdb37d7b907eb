/*
 * Validates positioned menu-line messages from the phone and holds the latest accepted set
 * together with an expiry time. accept() checks sequence, time-to-live, provider and every line.
 * It replaces all state under the lock only when every check passes. current() hands out the lines
 * only until they expire, and reset() clears everything so any sequence is accepted again.
 */
package com.galvaro.tv;

import com.galvaro.core.CaptionGate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parses positioned menu lines sent by the phone and tracks how long they stay visible. */
final class MenuLines {
    static final String CAPABILITY = "overlay.menuLines";
    static final String IN_PLACE_CAPABILITY = "overlay.menuLines.inPlace";
    /**
     * Limits enforced by parse: more than 30 items, or any text over 160 characters, rejects the
     * whole list.
     */
    static final int MAX_ITEMS = 30, MAX_TEXT = 160;
    static final long MIN_TTL_MS = 1_000L, MAX_TTL_MS = 15_000L;

    /** Capabilities the current TV surface can display. */
    static org.json.JSONArray capabilities(boolean menuAvailable) {
        // Text opacity is always advertised; the menu, caption area, cover and in-place entries
        // appear only when a menu surface is available.
        org.json.JSONArray capabilities = new org.json.JSONArray().put("style.textOpacity");
        if (menuAvailable) {
            capabilities.put(CAPABILITY).put(CaptionPlacement.CAPABILITY)
                    .put(CaptionPlacement.COVER_CAPABILITY)
                    .put(IN_PLACE_CAPABILITY);
        }
        return capabilities;
    }

    /**
     * A sequence of -1 means none has been accepted, so sequence 0 can be the first accepted
     * message.
     */
    private long sequence = -1, expiresAt;
    private List<Line> lines = Collections.emptyList();
    private String provider = "apple";

    synchronized void reset() { sequence = -1; expiresAt = 0; lines = Collections.emptyList(); }

    /**
     * On false, no field changes. On true, lines, provider, sequence and expiry are replaced
     * together.
     */
    synchronized boolean accept(org.json.JSONObject message, boolean allowAi, long now) {
        long id = message.optLong("sequence", -1);
        long ttl = message.optLong("ttlMs", 0);
        // The instanceof check demands a real JSON number, because optLong would also coerce
        // numeric strings. The next test rejects ttlMs outside 1000 to 15000; for example 500
        // fails and 15000 passes.
        if (!(message.opt("sequence") instanceof Number) || id < 0) return false;
        // Reject stale and exact duplicates.
        if (id <= sequence || ttl < MIN_TTL_MS || ttl > MAX_TTL_MS) return false;
        String selected = CaptionProvider.parse(message.opt("provider"), allowAi);
        // In-place is set only by a JSON boolean true.
        List<Line> parsed = parse(message.opt("lines"), Boolean.TRUE.equals(message.opt("inPlace")));
        if (selected == null || parsed == null) return false;
        // Example: now 10000 with ttl 3000 keeps the lines visible while now is below 13000.
        sequence = id; lines = parsed; provider = selected; expiresAt = now + ttl; return true;
    }

    synchronized List<Line> current(long now) {
        // Returns the same list instance while it is valid, which lets MenuView.show skip redraws
        // by identity comparison.
        return now < expiresAt ? lines : Collections.<Line>emptyList();
    }

    synchronized String provider() { return provider; }

    static List<Line> parse(Object value) { return parse(value, false); }

    /**
     * Any malformed item rejects the whole list with null. Items whose text normalizes to empty
     * are dropped instead. The result is unmodifiable.
     */
    static List<Line> parse(Object value, boolean inPlace) {
        if (!(value instanceof org.json.JSONArray)) return null;
        org.json.JSONArray items = (org.json.JSONArray) value;
        if (items.length() > MAX_ITEMS) return null;
        List<Line> parsed = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject item = items.optJSONObject(i);
            if (item == null || !(item.opt("text") instanceof String)) return null;
            String raw = item.optString("text");
            if (raw.length() > MAX_TEXT) return null;
            double x = number(item, "x");
            double y = number(item, "y");
            double w = number(item, "w");
            double h = number(item, "h");
            // The negated comparisons also fail on NaN, so missing or non-numeric coordinates
            // reject the list. The 1.001 bound allows rounding; for example x 0.6 with w 0.4005
            // passes.
            if (!(x >= 0) || !(y >= 0) || !(w > 0) || !(h > 0)
                    || !(x + w <= 1.001) || !(y + h <= 1.001)) return null;
            double lineHeight = number(item, "lh");
            // The suggested line height is kept only if positive and no taller than h plus 0.001;
            // otherwise 0 means no hint.
            float hint = lineHeight > 0 && lineHeight <= h + 0.001 ? (float) lineHeight : 0;
            String text = CaptionGate.normalize(raw);
            if (!text.isEmpty()) parsed.add(new Line((float) x, (float) y, (float) w, (float) h,
                    hint, text, inPlace));
        }
        return Collections.unmodifiableList(parsed);
    }

    private static double number(org.json.JSONObject item, String key) {
        Object value = item.opt(key);
        // NaN marks a missing or non-numeric value so that every range check fails.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * Coordinates are fractions of the view's width and height; a lineHeight of 0 means no size
     * hint.
     */
    static final class Line {
        final float x, y, w, h, lineHeight;
        final String text;
        final boolean inPlace;
        Line(float x, float y, float w, float h, float lineHeight, String text) {
            this(x, y, w, h, lineHeight, text, false);
        }
        Line(float x, float y, float w, float h, float lineHeight, String text, boolean inPlace) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.lineHeight = lineHeight; this.text = text; this.inPlace = inPlace;
        }
    }
}
