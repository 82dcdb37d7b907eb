/*
 * Remembers the last eight translations and rejects recognized text whose key lies inside one of
 * them, plus a few fixed attribution strings.
 */
package com.galvaro.core;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Locale;

public final class FeedbackFilter {
    private final ArrayDeque<String> outputs = new ArrayDeque<>();

    public void remember(String translated, String source) {
        String normalized = key(translated);
        // A translation whose key equals its source's key is not stored, since it would then block
        // that same caption.
        if (normalized.isEmpty() || normalized.equals(key(source))) return;
        outputs.addLast(normalized);
        while (outputs.size() > 8) outputs.removeFirst();
    }

    public boolean accepts(String text) {
        String key = key(text);
        if (key.contains("poweredbygoogle") || key.equals("googletranslate")
                || key.contains("otomatikceviri")) return false;
        for (String old : outputs)
            if (key.length() >= 4 && old.contains(key)) return false;
        return true;
    }

    public void clear() {
        outputs.clear();
    }

    /**
     * NFD, lowercase, dotless ı to i, marks removed, only letters and digits kept; "Çeviri!"
     * becomes "ceviri".
     */
    private static String key(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT).replace('ı', 'i')
                .replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
