/*
 * Replaces controller button names, glyphs and "&" in a frame of text with three-digit marker
 * numbers from 801 upward before the frame is translated, then swaps the recorded originals back
 * in afterwards. mask builds a Masked that holds the marked text and the ordered list of original
 * tokens. restore on that same Masked maps each three-digit number N back to token N - 801. A
 * first pass over the TOKEN matches decides whether the frame holds a real button name or glyph,
 * and only then may "&" and the word-like context buttons be masked. hintParts reuses the same
 * patterns to split a phrase into one span per key for drawing outlines.
 */
package com.galvaro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps GalvaRo's own controller + menu words out of machine translation —
 * translated, or swapped to the wrong key glyph — then restores the original
 * words in place. Pure text logic.
 */
public final class MenuKeyGuard {
    /** Lowest digit stand-in; stand-ins are three digits, from 801 up. */
    static final int FIRST = 801;
    /** Cap on tokens per frame, which keeps every stand-in below 900. */
    static final int MAX_TOKENS = 99;

    /**
     * Button names that always count as keys when they stand alone; matching is case-sensitive, so
     * a lowercase "x" is not a key.
     */
    public static final List<String> BUTTONS = Collections.unmodifiableList(Arrays.asList(
        "X", "O", "B", "Y", "R1", "R2", "L1", "L2", "LB", "RB", "LT", "RT", "OPTIONS"));
    /** A/Create/Menu/View read as words, so they only join after a verb or in a
     *  frame that also has a real button name or glyph. */
    public static final List<String> CONTEXT_BUTTONS =
        Collections.unmodifiableList(Arrays.asList("A", "Create", "Menu", "View"));
    /** Controller glyphs matched as tokens. */
    public static final String GLYPHS =
        "\u25b3\u25cb\u25ef\u2715\u00d7\u25a1\u2297\u2299\u25ce\u24b6\u24b7\u24cd\u24ce\u2630\u2261\u29c9";

    /**
     * Group 1 is a button or context name with no letter, digit or apostrophe on either side, so
     * the X in "Xbox" does not match; a bare glyph matches with no group; group 2 is "&". mask and
     * hintParts rely on these group numbers to tell the three kinds apart.
     */
    private static final Pattern TOKEN = Pattern.compile(
        "(?<![\\p{L}\\p{N}'\u2019])(" + alternatives() + ")(?![\\p{L}\\p{N}'\u2019])"
            + "|[" + GLYPHS + "]|(&)");
    /** A verb such as "press the" directly before a button name. */
    private static final Pattern VERB_BEFORE = Pattern.compile("(?i)(?:^|\\s)(?:press|hold|tap|push"
        + "|release|use|click|mash)\\s+(?:the\\s+)?$");
    /** A literal 800-899 already in the source could not be told apart from a
     *  stand-in on restore, so such frames are left unmasked. */
    private static final Pattern STAND_IN_TEXT = Pattern.compile("(?<!\\d)8\\d\\d(?!\\d)");
    /**
     * Matches any Unicode decimal digits, so restore still finds a marker if the translation
     * writes it in another script's digits.
     */
    private static final Pattern DIGITS = Pattern.compile("\\p{Nd}+");

    private MenuKeyGuard() {}

    /** One frame, guarded. {@code changed()} is false when nothing was masked. */
    public static final class Masked {
        public final String text;
        /**
         * Original tokens in the order they were replaced; index i belongs to marker 801 + i.
         */
        private final List<String> tokens;
        Masked(String text, List<String> tokens) {
            this.text = text;
            this.tokens = tokens;
        }
        public boolean changed() { return !tokens.isEmpty(); }

        /** The masked frame has no letters left, only stand-ins and symbols. */
        public boolean onlyButtons() {
            // With no tokens, even a frame without letters is not reported as buttons only.
            if (tokens.isEmpty()) return false;
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetter(text.charAt(i))) return false;
            }
            return true;
        }

        /** Puts the stand-ins' original words back where they were; numbers that
         *  are not known stand-ins stay as they are. */
        public String restore(String translated) {
            if (tokens.isEmpty() || translated == null) return translated;
            Matcher matcher = DIGITS.matcher(translated);
            StringBuilder out = new StringBuilder(translated.length());
            int copied = 0;
            while (matcher.find()) {
                int value = 0;
                for (int i = 0; i < matcher.group().length(); i++) {
                    // Character.digit converts each digit by its numeric value, so non-ASCII
                    // decimal digits restore the same way as ASCII ones.
                    value = value * 10 + Character.digit(matcher.group().charAt(i), 10);
                }
                // Only three-digit runs are candidates. With two tokens, "802" gives index 1 and
                // becomes the second token, while "850" (index 49) and "8020" (four digits) are
                // copied unchanged.
                int index = matcher.group().length() == 3 ? value - FIRST : -1;
                if (index >= 0 && index < tokens.size()) {
                    out.append(translated, copied, matcher.start()).append(tokens.get(index));
                    copied = matcher.end();
                }
            }
            out.append(translated, copied, translated.length());
            return out.toString();
        }
    }

    /** Masks one app frame. Disabled or nothing-to-mask frames pass through as-is. */
    public static Masked mask(String text, boolean enabled) {
        // Null, empty or disabled input, or any standalone 800-899 number, gives a Masked with no
        // tokens, whose restore returns the translation untouched.
        if (!enabled || text == null || text.isEmpty() || STAND_IN_TEXT.matcher(text).find()) {
            return new Masked(text, Collections.<String>emptyList());
        }
        Matcher matcher = TOKEN.matcher(text);
        // A real button name or a glyph lets "&" and context words join the mask.
        boolean realButton = false;
        while (matcher.find()) {
            // A match counts as a real button when it is not "&" and is either a glyph (no group
            // 1) or a name from BUTTONS; context words never count here.
            if (matcher.group(2) == null
                    && (matcher.group(1) == null || BUTTONS.contains(matcher.group(1)))) {
                realButton = true;
                break;
            }
        }
        // The same matcher is rewound for the replacing pass, which needs the verdict from the
        // whole first pass.
        matcher.reset();
        List<String> tokens = new ArrayList<String>();
        StringBuilder out = new StringBuilder(text.length());
        int copied = 0;
        // After 99 tokens the loop stops, and the append below it copies the rest of the text,
        // from the last replaced token on, unchanged.
        while (matcher.find() && tokens.size() < MAX_TOKENS) {
            String token = matcher.group();
            if (matcher.group(2) != null && !realButton) {
                continue;
            }
            // Example: in "Press the A button" the text before A ends with "Press the ", so A is
            // masked; in "A new game" it stays plain text.
            if (matcher.group(1) != null && CONTEXT_BUTTONS.contains(token) && !realButton) {
                // Without a real button in the frame, a context word needs a verb before it.
                if (!VERB_BEFORE.matcher(text.substring(0, matcher.start())).find()) {
                    continue;
                }
            }
            // Example: "Press X & O" has a real button, so it becomes "Press 801 802 803" with
            // tokens X, &, O.
            // A stand-in that would touch a digit or another stand-in gets a space on that side,
            // so each stays its own three-digit run for restore: "X&O" becomes "801 802 803".
            out.append(text, copied, matcher.start());
            if (out.length() > 0 && Character.isDigit(out.charAt(out.length() - 1))) out.append(' ');
            out.append(FIRST + tokens.size());
            if (matcher.end() < text.length() && Character.isDigit(text.charAt(matcher.end()))) out.append(' ');
            tokens.add(token);
            copied = matcher.end();
        }
        out.append(text, copied, text.length());
        return new Masked(out.toString(), Collections.unmodifiableList(tokens));
    }

    private static String alternatives() {
        List<String> all = new ArrayList<String>(BUTTONS);
        all.addAll(CONTEXT_BUTTONS);
        // Longest names first, so a longer name is tried before a shorter one that shares its
        // start; each name is quoted so none is read as regex syntax.
        Collections.sort(all, new Comparator<String>() {
            @Override public int compare(String a, String b) { return b.length() - a.length(); }
        });
        StringBuilder out = new StringBuilder();
        for (String name : all) out.append(out.length() == 0 ? "" : "|").append(Pattern.quote(name));
        return out.toString();
    }

    /** Where the preview paints its controller outlines. A phrase with at least
     *  two keys, a real button name or glyph among them and no verb before any
     *  of them is split into one span per key; everything else comes back as a
     *  single span covering the whole phrase. */
    public static List<int[]> hintParts(String phrase) {
        // The fallback single span covers the whole phrase, or is [0, 0] for null.
        List<int[]> whole = Collections.singletonList(new int[] {0, phrase == null ? 0 : phrase.length()});
        if (phrase == null || phrase.isEmpty()) return whole;
        Matcher probe = TOKEN.matcher(phrase);
        boolean decompose = false;
        while (probe.find()) {
            // Only real button names and glyphs allow splitting; "&" and context words do not.
            if (probe.group(2) == null
                    && (probe.group(1) == null || BUTTONS.contains(probe.group(1)))) {
                decompose = true;
                break;
            }
        }
        if (!decompose) return whole;
        probe.reset();
        List<int[]> spans = new ArrayList<int[]>();
        while (probe.find()) {
            // Spans here include "&" and context words too, and a verb before any key keeps the
            // whole phrase as one span.
            if (VERB_BEFORE.matcher(phrase.substring(0, probe.start())).find()) return whole;
            spans.add(new int[] {probe.start(), probe.end()});
        }
        if (spans.size() < 2) return whole;
        // With nothing before the first key, each part runs up to the next key;
        // otherwise each part ends with its own key.
        boolean leadingPrefix = phrase.substring(0, spans.get(0)[0]).trim().isEmpty();
        List<int[]> parts = new ArrayList<int[]>();
        int start = 0;
        for (int i = 0; i < spans.size(); i++) {
            // Example: "X Jump O Back" has keys at 0 and 7. With only spaces before X, the first
            // part runs to 7 and is trimmed to [0, 6], "X Jump", and the last runs to the end, [7,
            // 13], "O Back". For "Jump X Back O" the first part would end right after X instead.
            int end = i == spans.size() - 1 ? phrase.length()
                : leadingPrefix ? spans.get(i + 1)[0] : spans.get(i)[1];
            int[] part = trim(phrase, start, end);
            // A part without words of its own rides on the previous one.
            if (!parts.isEmpty()
                    && !hasWords(phrase.substring(part[0], part[1]))) {
                // A wordless part, such as a lone "&" between two keys, extends the previous part
                // instead of standing alone; the first part is always kept.
                parts.get(parts.size() - 1)[1] = part[1];
            } else {
                parts.add(part);
            }
            start = end;
        }
        // Merging can leave a single part, and then the whole phrase is returned instead.
        if (parts.size() < 2) return whole;
        return parts;
    }

    /** Whether the span still has letters once its keys are removed. */
    private static boolean hasWords(String span) {
        // Keys, including "&" and context words such as "Menu", are blanked first, so they never
        // count as words.
        String remainder = TOKEN.matcher(span).replaceAll(" ");
        for (int i = 0; i < remainder.length(); i++) {
            if (Character.isLetter(remainder.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Strips whitespace from both ends of the range; an all-whitespace range collapses to an empty
     * span at its end.
     */
    private static int[] trim(String text, int start, int end) {
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return new int[] {start, end};
    }
}
