package app.translate;

import java.text.Normalizer;

public final class TextUpdate {
    public long sequence;
    public long expiresAt;
    public String text;

    // Accepts only newer text within the length and lifetime bounds; control characters and whitespace runs become single spaces.
    public final synchronized boolean tryUpdate(
        final long nextSequence,
        final long ttlMs,
        final long nowMs,
        final String value
    ) {
        // An equal sequence is also rejected, so a replayed update never overwrites. A rejected
        // call leaves every field unchanged.
        if (
            nextSequence <= sequence
                || nextSequence < 0
                || value == null
                || value.length() > 1200
                || ttlMs < 100
                || ttlMs > 3000
        ) return false;
        sequence = nextSequence;
        text = Normalizer.normalize(value, Normalizer.Form.NFC)
            .replaceAll("[\\p{Cc}\\p{Cf}]", " ")
            .replaceAll("\\s+", " ")
            .trim();
        // Example: nowMs 5000 with ttlMs 1500 gives an expiry of 6500.
        expiresAt = nowMs + ttlMs;
        return true;
    }
}
