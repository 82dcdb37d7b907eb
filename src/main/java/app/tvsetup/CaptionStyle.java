/*
 * Holds the caption's placement, size, opacity, font and colors, and saves them as one JSON object
 * under the "captionStyle" preference. Loading tries that stored JSON first through strict
 * validation. On any failure it falls back to defaults plus three separate integer preferences.
 * Validation throws on missing, out-of-range, non-finite or malformed values, except text opacity,
 * which is clamped instead.
 */
package app.tvsetup;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptionStyle {
    /**
     * Defaults. fromJson caps left plus width and top plus height at 100, so position and size
     * behave as shares of 100.
     */
    public double left = 7, top = 60, width = 86, height = 15, font = 32, opacity = 93;
    public double textOpacity = 100;
    public String family = "sans-serif", foreground = "#FFFFFF", background = "#141E2B";
    public boolean bold = false;

    public static CaptionStyle load(SharedPreferences preferences) {
        try {
            return fromJson(new JSONObject(preferences.getString("captionStyle", "")));
        } catch (Exception ignored) {
            CaptionStyle style = new CaptionStyle();
            style.top = preferences.getInt("top", 60);
            style.height = preferences.getInt("height", 15);
            style.font = preferences.getInt("font", 32);
            return style;
        }
    }

    public static CaptionStyle fromJson(JSONObject value) throws JSONException {
        CaptionStyle style = new CaptionStyle();
        style.left = captionDouble(value, "left", 0, 60);
        style.top = captionDouble(value, "top", 0, 92);
        style.width = captionDouble(value, "width", 40, 100);
        style.height = captionDouble(value, "height", 8, 30);
        style.font = captionDouble(value, "font", 16, 56);
        style.opacity = captionDouble(value, "opacity", 0, 100);
        // Unlike the other numbers, textOpacity is optional and forgiving. A missing or
        // non-numeric value gives 100, NaN or infinity gives 100, and 150 clamps to 100 while -5
        // clamps to 0.
        Object requestedAlpha = value.opt("textOpacity");
        double textAlpha = requestedAlpha instanceof Number ? ((Number) requestedAlpha).doubleValue() : 100;
        style.textOpacity = Double.isFinite(textAlpha) ? Math.max(0, Math.min(100, textAlpha)) : 100;
        // The small tolerance allows for rounding. For example, left 14.005 with width 86 sums to
        // 100.005 and passes, while left 60 with width 41 sums to 101 and throws.
        if (style.left + style.width > 100.01 || style.top + style.height > 100.01) {
            throw new IllegalArgumentException("bounds");
        }
        style.family = value.getString("family");
        style.bold = value.getBoolean("bold");
        // Only these three family names are accepted, and anything else throws.
        if (!style.family.equals("sans-serif") && !style.family.equals("serif") && !style.family.equals("monospace")) {
            throw new IllegalArgumentException("font");
        }
        style.foreground = value.getString("foreground");
        style.background = value.getString("background");
        // Colors must be exactly # followed by six hex digits. A short form like #FFF or an
        // eight-digit form with alpha throws.
        if (!style.foreground.matches("#[0-9A-Fa-f]{6}") || !style.background.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("color");
        }
        return style;
    }

    /**
     * Reads a required number. getDouble throws JSONException when the key is missing or not
     * numeric. A NaN, infinite or out-of-range value throws IllegalArgumentException carrying the
     * field name.
     */
    public static double captionDouble(
        JSONObject value,
        String name,
        double minimum,
        double maximum
    ) throws JSONException {
        double number = value.getDouble(name);
        if (!Double.isFinite(number) || number < minimum || number > maximum) {
            throw new IllegalArgumentException(name);
        }
        return number;
    }

    /**
     * Writes every field, so the result reads back through fromJson as long as the fields still
     * hold values fromJson accepts, as the defaults do.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("left", left).put("top", top).put("width", width).put("height", height)
            .put("font", font).put("opacity", opacity).put("textOpacity", textOpacity).put("family", family)
            .put("bold", bold).put("foreground", foreground).put("background", background);
    }
}
