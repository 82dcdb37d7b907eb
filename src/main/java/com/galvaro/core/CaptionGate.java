/*
 * Decides when recognized caption text has settled enough to earn a new translation ticket, and
 * how long the latest translation stays visible. Each frame's text goes to an observe method,
 * which normalizes it and lets a candidate line age until it is stable. Only then does the line
 * replace the source and return a fresh ticket. A translation passed to complete is kept only for
 * the current ticket, or for an older one when late results are on. Display holds, reading holds
 * and the lost timeout are applied lazily by expire on each call, and all public state changes are
 * synchronized on the instance.
 */
package com.galvaro.core;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class CaptionGate {
    /**
     * lostMs starts at this value. A source unseen for lostMs resets the gate, and complete grants
     * a reading hold only when lostMs is at least this value.
     */
    public static final long DEFAULT_LOST_MS = 2200;
    public static final long LATE_WINDOW_MS = 300;
    /**
     * Minimum times a candidate must stay unchanged before it becomes the source; observe picks
     * one of them per line in requiredStableMs.
     */
    private static final long STABLE_MS = 120;
    private static final long INITIAL_FRAGMENT_MS = 350;
    private static final long STABLE_WORD_EDIT_MS = 650;
    private static final long GROWING_LINE_MS = 550;
    private static final long MINOR_EDIT_MS = 800;
    /**
     * A candidate absent longer than this is dropped; a shorter blank gap only marks it as missed.
     */
    private static final long CANDIDATE_DROPOUT_MS = 500;
    /**
     * Cap on the old translation's hold once a differing line has appeared; the stable variant is
     * the fixed hold used for stable-crop replacements.
     */
    private static final long REPLACEMENT_HOLD_MS = 4000;
    private static final long STABLE_REPLACEMENT_HOLD_MS = 1000;
    /**
     * At 60 ms per code point, text of 84 or more code points reaches the 5000 ms cap.
     */
    public static final long READ_CAP_MS = 5000;
    public static final long READ_MS_PER_CHARACTER = 60;
    private static final Pattern Q_FOR_G = Pattern.compile(
            "(?<![\\p{L}\\p{N}'’])Q(uns?|uys?|uards?|uess(?:ed|es)?|uides?|uilty|uts?)"
                    + "(?![\\p{L}\\p{N}'’])");
    private static final Pattern GLYPH_NOISE = Pattern.compile(
            "(?<=^|\\s)[*•·©®@#°~^|+=_\\\\/<>⊙⊗○●□△]+(?=\\s|$)");
    /**
     * Text waiting to become the source, with when it first appeared, when it was last seen, and
     * whether a blank frame interrupted it.
     */
    private String candidate = "";
    private long candidateSince;
    private long candidateLastSeen;
    private boolean candidateMissed;
    /**
     * Accepted line and the ticket counter, which only ever grows, even across reset.
     */
    private String source = "";
    private long generation;
    private long lastSeen;
    /**
     * When the current source was accepted, used by complete's late-result window.
     */
    private long sourceSince;
    /**
     * Translation on screen and the ticket it belongs to; -1 means none since the last reset.
     */
    private String translated = "";
    private long displayUntil;
    private long displayGeneration = -1;
    /**
     * Time a differing line first appeared while the current translation was shown, or -1.
     */
    private long replacementStartedAt = -1;
    /**
     * Ticket of the line the current source replaced, or -1 when the gate was empty.
     */
    private long previousTicket = -1;
    /**
     * First ticket of the chain of related edits (minor, one-word or growing) the source belongs
     * to; growthStart counts only growing lines, and Long.MAX_VALUE means no chain.
     */
    private long chainStart = Long.MAX_VALUE;
    private long growthStart = Long.MAX_VALUE;
    /**
     * Until readUntil, expiry keeps both the translation and the source.
     */
    private long readUntil;
    private long lostMs = DEFAULT_LOST_MS;
    private boolean lateResults;
    private long lateWindowMs;

    /**
     * Short lines match ignoring case and one final period after a letter, e.g. "Go." and "go".
     * Lines of 24 or more code points must match exactly apart from case, leaving near matches to
     * nearVisibleLine.
     */
    public static boolean sameObservedLine(String previous, String current) {
        if (previous == null || current == null) return false;
        if (previous.equalsIgnoreCase(current)) return true;
        if (Math.max(
                previous.codePointCount(0, previous.length()),
                current.codePointCount(0, current.length())
        ) >= 24) {
            return false;
        }
        return withoutFinalPeriod(previous).equalsIgnoreCase(withoutFinalPeriod(current));
    }

    /**
     * Strips the period only after a letter, so "..." and "5." stay intact.
     */
    private static String withoutFinalPeriod(String value) {
        return value.endsWith(".") && value.length() > 1
                && Character.isLetter(value.codePointBefore(value.length() - 1))
                ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * Counts the common prefix and suffix of the lowercased code points. For two 30-code-point
     * lines differing only at index 10, prefix 10 plus suffix 19 gives 29, which reaches 30 − 2.
     * The current line needs at least 24 code points, and the lengths may differ by at most two.
     */
    private static boolean nearVisibleLine(String previous, String current) {
        int[] left = current.toLowerCase(Locale.ROOT).codePoints().toArray();
        int[] right = previous.toLowerCase(Locale.ROOT).codePoints().toArray();
        if (left.length < 24 || Math.abs(left.length - right.length) > 2) return false;
        int prefix = 0;
        while (prefix < Math.min(left.length, right.length) && left[prefix] == right[prefix]) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < Math.min(left.length, right.length)
                && left[left.length - 1 - suffix] == right[right.length - 1 - suffix]) {
            suffix++;
        }
        // A long first+last match is still the same caption; at most two
        // code points may differ.
        return prefix + suffix >= Math.max(left.length, right.length) - 2;
    }

    /**
     * Accepts exactly one replaced, added or dropped word, advancing the longer side on a mismatch
     * or both when counts are equal. For "we need to leave right now" against "we need to go right
     * now", one change leaves 16 matched characters, and 32 ≥ 23 meets the half-of-shorter-line
     * rule.
     */
    private static boolean oneWordVariant(String previous, String current) {
        if (previous.length() < 20 || current.length() < 20) return false;
        String[] left = previous.toLowerCase(Locale.ROOT).split("\\s+"), right =
                current.toLowerCase(Locale.ROOT).split("\\s+");
        if (Math.min(left.length, right.length) < 4
                || Math.abs(left.length - right.length) > 1) return false;
        int l = 0, r = 0, changes = 0, stable = 0;
        while (l < left.length && r < right.length) {
            if (left[l].equals(right[r])) { stable += left[l].length(); l++; r++; continue; }
            changes++;
            if (changes > 1) return false;
            if (left.length >= right.length) l++;
            if (right.length >= left.length) r++;
        }
        int total = left.length - l + right.length - r + changes;
        return total == 1 && stable * 2 >= Math.min(previous.length(), current.length());
    }

    private void holdPrevious(long now) {
        // Keep the previous translation visible, but not longer than
        // REPLACEMENT_HOLD_MS after a replacement line first appeared.
        long previousHold = replacementStartedAt < 0
                ? now + lostMs
                : Math.min(now + lostMs, replacementStartedAt + REPLACEMENT_HOLD_MS);
        // Example: with lostMs 2200, a replacement first seen at 10000 and now 13000, displayUntil
        // becomes min(15200, 14000) = 14000.
        displayUntil = previousHold;
    }

    private void holdStableReplacement(long now) {
        displayUntil = now + STABLE_REPLACEMENT_HOLD_MS;
    }

    /**
     * The entry points differ only in flags. observeStable skips the wait for unclassified lines
     * and detects one-word edits, while observeConfirmed skips every wait; each returns the new
     * ticket or -1.
     */
    public synchronized long observe(String raw, long now) {
        return observe(raw, now, false, false);
    }

    public synchronized long observeStable(String raw, long now) {
        return observe(raw, now, true, false);
    }

    public synchronized long observeConfirmed(String raw, long now) {
        return observe(raw, now, true, true);
    }

    /**
     * Expiry runs first so decisions see current holds. With an empty source, "Where are" lacks
     * final punctuation and counts as an opening fragment: observed at 0 it returns -1, and again
     * at 400 it passes the 350 ms wait and returns the next ticket.
     */
    private long observe(String raw, long now, boolean stableCrop, boolean confirmedTransition) {
        String normalized = normalize(raw);
        expire(now);
        if (normalized.isEmpty()) {
            // A blank frame never changes the source; it drops the candidate after 500 ms absence
            // or else marks it missed.
            if (!candidate.isEmpty()) {
                if (now - candidateLastSeen > CANDIDATE_DROPOUT_MS) candidate = "";
                else candidateMissed = true;
            }
            return -1;
        }
        endReadingFor(normalized, now);
        lastSeen = now;
        // A repeat of the source extends the hold for its own translation. On non-stable input, it
        // instead extends an older translation already in its capped replacement hold.
        if (sameObservedLine(normalized, source)) {
            candidate = "";
            candidateMissed = false;
            if (!translated.isEmpty() && displayGeneration == generation) {
                replacementStartedAt = -1;
                holdPrevious(now);
            } else if (!translated.isEmpty() && !stableCrop && replacementStartedAt >= 0) {
                holdPrevious(now);
            }
            return -1;
        }
        // The first frame of a differing line under the current translation starts the clock that
        // caps holdPrevious.
        if (!translated.isEmpty() && displayGeneration == generation && replacementStartedAt < 0) {
            replacementStartedAt = now;
        }
        if (candidateMissed) {
            // After a gap, the candidate survives only if it returns quickly and unchanged.
            if (now - candidateLastSeen > CANDIDATE_DROPOUT_MS
                    || !normalized.equalsIgnoreCase(candidate)) candidate = "";
        }
        candidateMissed = false;
        // The wait restarts only when the text changes beyond case or a short-line final period.
        if (!sameObservedLine(normalized, candidate)) {
            candidate = normalized;
            candidateSince = now;
        }
        candidateLastSeen = now;
        boolean minorEdit = nearVisibleLine(normalized, source);
        boolean oneWordEdit = stableCrop && oneWordVariant(normalized, source);
        // A line that starts with the current source is the same line still growing.
        boolean growingLine = source.length() >= 3
                && normalized.toLowerCase(Locale.ROOT)
                .startsWith(source.toLowerCase(Locale.ROOT));
        char ending = normalized.charAt(normalized.length() - 1);
        boolean likelyOpeningFragment = source.isEmpty()
                && ".!?…".indexOf(ending) < 0;
        // Order matters: a minor edit waits 800 ms even from a stable crop, and a confirmed
        // transition never waits.
        long requiredStableMs = confirmedTransition ? 0 : minorEdit
                ? MINOR_EDIT_MS : oneWordEdit ? STABLE_WORD_EDIT_MS
                : growingLine ? GROWING_LINE_MS : stableCrop ? 0
                : likelyOpeningFragment ? INITIAL_FRAGMENT_MS : STABLE_MS;
        if (now - candidateSince < requiredStableMs) {
            // A small edit still waiting keeps the previous translation up rather than blanking
            // it.
            if ((minorEdit || oneWordEdit) && !translated.isEmpty()
                    && (displayGeneration == generation || !stableCrop)) {
                holdPrevious(now);
            }
            return -1;
        }
        // displayGeneration >= chainStart means the shown translation belongs to the current
        // chain.
        if (confirmedTransition && minorEdit && !growingLine && !translated.isEmpty()
                && displayGeneration >= chainStart) {
            // A confirmed minor edit corrects the source of the displayed line
            // without starting a new request.
            source = normalized; lastSeen = now; candidate = "";
            replacementStartedAt = -1; holdPrevious(now); return -1;
        }
        // A stable crop drops the old translation once its short hold has passed; other input
        // keeps it under the capped hold.
        if (!translated.isEmpty()) {
            if (stableCrop) {
                // The previous translation stays only for the short stable hold.
                if (displayGeneration == generation) holdStableReplacement(now);
                if (displayUntil <= now) translated = "";
                replacementStartedAt = -1;
            }
            // Otherwise the previous caption keeps its configured timeout until
            // the new translation arrives.
            else holdPrevious(now);
        }
        // Markers are set before the source changes. An unrelated or first line starts both chains
        // at the ticket about to be issued, growth keeps growthStart, and any related edit keeps
        // chainStart.
        previousTicket = source.isEmpty() ? -1 : generation;
        if (!growingLine && !minorEdit && !oneWordEdit || source.isEmpty()) chainStart = generation + 1;
        if (!growingLine || source.isEmpty()) growthStart = generation + 1;
        source = normalized;
        lastSeen = now; sourceSince = now;
        return ++generation;
    }

    /**
     * Reports seen text without proposing it, so it can only end the reading hold.
     */
    public synchronized void sighted(String raw, long now) {
        endReadingFor(normalize(raw), now);
    }

    /**
     * Text equal or near to the source keeps the hold. Anything else clears readUntil, then expire
     * drops the translation or resets the gate if their deadlines have passed.
     */
    private void endReadingFor(String normalized, long now) {
        if (readUntil <= 0 || normalized.isEmpty()) return;
        if (sameObservedLine(normalized, source) || nearVisibleLine(normalized, source)) return;
        // Unrelated text ends the reading hold early.
        readUntil = 0;
        expire(now);
    }

    public synchronized void setLostMs(long value) {
        if (value > 0) lostMs = value;
    }

    public synchronized void showLateResults(boolean enabled) {
        lateResults = enabled;
    }

    /**
     * Negative values become 0, which disables the extra late-result check.
     */
    public synchronized void lateResultWindow(long milliseconds) {
        lateWindowMs = Math.max(0, milliseconds);
    }

    /**
     * The current ticket shows for lostMs, plus a reading hold such as 2400 ms for 40 code points.
     * With late results on, an older ticket newer than the shown one may display. A positive
     * window still requires it to be in the growth run, or the previous ticket whose successor
     * arrived within the window: with window 300 and ticket 5 accepted at 1000, ticket 4 shows at
     * 1200 but not 1400.
     */
    public synchronized boolean complete(long ticket, String translation, long now) {
        expire(now);
        if (ticket == generation && !source.isEmpty()) {
            translated = translation == null ? "" : translation.trim();
            lastSeen = Math.max(lastSeen, now);
            replacementStartedAt = -1;
            displayUntil = now + lostMs; displayGeneration = generation;
            readUntil = lostMs >= DEFAULT_LOST_MS ? now + readingMs(translated) : 0;
            return true;
        }
        if (lateResults && ticket > displayGeneration && ticket < generation) {
            if (lateWindowMs > 0 && ticket < growthStart
                    && (ticket != previousTicket || source.isEmpty()
                    || now - sourceSince > lateWindowMs)) return false;
            translated = translation == null ? "" : translation.trim();
            displayGeneration = ticket; displayUntil = now + lostMs; readUntil = 0;
            return true;
        }
        return false;
    }

    public static long readingMs(String text) {
        if (text == null) return 0;
        return Math.min(READ_CAP_MS, text.codePointCount(0, text.length()) * READ_MS_PER_CHARACTER);
    }

    /**
     * True only for tickets after the chain's first; lineHasText and dropOlderOutput test whether
     * the shown translation belongs to that chain.
     */
    public synchronized boolean continuesLine(long ticket) { return ticket > chainStart; }
    public synchronized boolean lineHasText(long now) {
        expire(now); return !translated.isEmpty() && displayGeneration >= chainStart;
    }
    public synchronized void dropOlderOutput() {
        if (displayGeneration < chainStart) translated = "";
    }
    public synchronized boolean isCurrent(long ticket) {
        return ticket == generation && !source.isEmpty();
    }

    public synchronized String output(long now) {
        expire(now); return translated;
    }

    public synchronized String source() { return source; }

    public synchronized long displayed() { return displayGeneration; }

    /**
     * Advancing generation makes earlier tickets unequal to it, so complete's first branch refuses
     * them.
     */
    public synchronized void reset() {
        generation++;
        previousTicket = -1; chainStart = Long.MAX_VALUE; growthStart = Long.MAX_VALUE;
        candidate = ""; candidateMissed = false; source = ""; translated = ""; displayUntil = 0;
        displayGeneration = -1; replacementStartedAt = -1; readUntil = 0;
    }

    /**
     * The translation clears only after both the display and reading deadlines; the gate resets
     * when the source has gone unseen for lostMs and no reading hold remains.
     */
    private void expire(long now) {
        if (now >= displayUntil && now >= readUntil) translated = "";
        if (!source.isEmpty() && now - lastSeen >= lostMs && now >= readUntil) reset();
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        // NFC, control and format characters become spaces, and whitespace is collapsed.
        // Whitespace-bounded runs of only the listed symbols are dropped, so "Hi • there" becomes
        // "Hi there". The Q fix turns "Quess what" into "guess what" but leaves "Quit" alone.
        String value = Normalizer.normalize(raw, Normalizer.Form.NFC)
                .replaceAll("[\\p{Cc}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
        // Remove isolated symbol-only tokens left by decorative glyphs.
        value = GLYPH_NOISE.matcher(value).replaceAll(" ").replaceAll("\\s+", " ").trim();
        // OCR may read a lowercase g as Q (Quns, Quess); restore it in whole words.
        return Q_FOR_G.matcher(value).replaceAll("g$1");
    }

}
