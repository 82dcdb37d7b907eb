/*
 * The caption gate, the key guard, the feedback filter and crop regions as the phone app calls
 * them, then the rules they rest on, one group a rule: the gate's stability waits, holds and late
 * results, the key guard's stand-ins, context words and hint parts, normalisation in the gate and
 * the lease, the LAN boundary and text opacity.
 */
package com.galvaro.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class CoreTest {
    @Test public void gateSettlesLineIntoTicketAndShowsItsTranslation() {
        CaptionGate gate = new CaptionGate();
        assertEquals(-1, gate.observe("Where are you?", 0));
        assertEquals(1, gate.observe("Where are you?", 120));
        assertFalse(gate.complete(2, "Başka", 130));
        assertTrue(gate.complete(1, " Neredesin? ", 150));
        assertEquals("Neredesin?", gate.output(200));
        // Seeing the line again keeps its translation up for the lost timeout from then.
        assertEquals(-1, gate.observe("where are you?", 1_000));
        assertEquals("Neredesin?", gate.output(3_199));
        assertEquals("", gate.output(3_200));
        assertEquals("", gate.source());
    }

    @Test public void keyGuardMasksControllerWordsAndRestoresThem() {
        MenuKeyGuard.Masked masked = MenuKeyGuard.mask("Press X & O to confirm", true);
        assertEquals("Press 801 802 803 to confirm", masked.text);
        assertEquals("Onaylamak için X & O tuşlarına bas",
                masked.restore("Onaylamak için 801 802 803 tuşlarına bas"));
        assertFalse(MenuKeyGuard.mask("Press X", false).changed());
        // Keys that touch each other or a digit still get stand-ins of their own.
        MenuKeyGuard.Masked touching = MenuKeyGuard.mask("Press X&O, hold \u25b32 s", true);
        assertEquals("Press X & O, hold \u25b3 2 s", touching.restore(touching.text));
    }

    @Test public void feedbackFilterRejectsOwnTranslationReadBack() {
        FeedbackFilter filter = new FeedbackFilter();
        filter.remember("Kapıyı hemen aç", "Open the door now");
        assertFalse(filter.accepts("KAPIYI HEMEN!"));
        assertTrue(filter.accepts("Open the door now"));
        assertFalse(filter.accepts("Powered by Google"));
        // Keys under four characters pass; a translation equal to its source is not kept.
        assertTrue(filter.accepts("aç"));
        filter.remember("Tamam", "tamam!");
        assertTrue(filter.accepts("Tamam"));
        for (int i = 0; i < 8; i++) filter.remember("satır numara " + i, "line " + i);
        assertTrue(filter.accepts("Kapıyı hemen"));
        filter.clear();
        assertTrue(filter.accepts("satır numara 7"));
    }

    @Test public void cropRegionGivesPixelsInsideTheFrame() {
        assertArrayEquals(new int[] {192, 756, 1536, 270},
                new CropRegion(0.1f, 0.7f, 0.9f, 0.95f).pixels(1920, 1080));
        assertArrayEquals(new int[] {9, 9, 1, 1}, new CropRegion(0.95f, 0.95f, 1f, 1f).pixels(10, 10));
        for (float[] bad : new float[][] {{0, 0, 0.01f, 1}, {0, 0, 1, 1.1f}, {Float.NaN, 0, 1, 1}}) {
            try { new CropRegion(bad[0], bad[1], bad[2], bad[3]); fail("crop accepted"); }
            catch (IllegalArgumentException expected) { }
        }
        try { new CropRegion(0, 0, 1, 1).pixels(0, 1080); fail("empty frame"); }
        catch (IllegalArgumentException expected) { }
    }

    @Test public void gateWaitsByKindOfLine() {
        CaptionGate fragment = new CaptionGate();
        assertEquals(-1, fragment.observe("Where are", 0));
        assertEquals(-1, fragment.observe("Where are", 349));
        assertEquals(1, fragment.observe("Where are", 350));
        // The same line still growing waits 550 ms.
        assertEquals(-1, fragment.observe("Where are you going?", 400));
        assertEquals(-1, fragment.observe("Where are you going?", 949));
        assertEquals(2, fragment.observe("Where are you going?", 950));

        CaptionGate minor = new CaptionGate();
        minor.observe("The bridge is closed tonight.", 0);
        assertEquals(1, minor.observe("The bridge is closed tonight.", 120));
        assertEquals(-1, minor.observe("The bridge is c1osed tonight.", 200));
        assertEquals(-1, minor.observe("The bridge is c1osed tonight.", 999));
        assertEquals(2, minor.observe("The bridge is c1osed tonight.", 1_000));

        CaptionGate stable = new CaptionGate();
        assertEquals(1, stable.observeStable("we need to leave right now", 0));
        assertEquals(-1, stable.observeStable("we need to go right now", 100));
        assertEquals(-1, stable.observeStable("we need to go right now", 749));
        assertEquals(2, stable.observeStable("we need to go right now", 750));

        // A confirmed minor edit of the shown line corrects the source without a new ticket.
        CaptionGate confirmed = new CaptionGate();
        assertEquals(1, confirmed.observeConfirmed("The bridge is closed tonight.", 0));
        confirmed.complete(1, "Köprü bu gece kapalı.", 10);
        assertEquals(-1, confirmed.observeConfirmed("The bridge is c1osed tonight.", 20));
        assertEquals("The bridge is c1osed tonight.", confirmed.source());
        assertEquals("Köprü bu gece kapalı.", confirmed.output(30));
        assertTrue(confirmed.isCurrent(1));

        // A blank gap drops a candidate absent for more than 500 ms.
        CaptionGate gap = new CaptionGate();
        gap.observe("Run!", 0);
        gap.observe("", 501);
        assertEquals(-1, gap.observe("Run!", 600));
        assertEquals(1, gap.observe("Run!", 720));
    }

    @Test public void gateHoldsOldTranslationAtMostFourSecondsAfterReplacementAndReadingHold() {
        CaptionGate gate = new CaptionGate();
        String line = "The bridge is closed tonight.";
        gate.observe(line, 0);
        gate.observe(line, 120);
        gate.complete(1, "Köprü bu gece kapalı.", 150);
        for (long now = 1_000; now < 10_000; now += 1_000) gate.observe(line, now);
        String edited = "The bridge is c1osed tonight.";
        gate.observe(edited, 10_000);
        assertEquals(2, gate.observe(edited, 10_800));
        gate.observe(edited, 12_900);
        assertEquals("Köprü bu gece kapalı.", gate.output(13_999));
        assertEquals("", gate.output(14_000));

        // Forty code points keep a vanished line's translation for 2400 ms, until other text
        // shows.
        CaptionGate reading = new CaptionGate();
        reading.observe("Go!", 0);
        reading.observe("Go!", 120);
        reading.complete(1, "x".repeat(40), 200);
        assertEquals("x".repeat(40), reading.output(2_500));
        assertEquals("", reading.output(2_600));
        assertEquals(5_000, CaptionGate.readingMs("x".repeat(84)));
        CaptionGate interrupted = new CaptionGate();
        interrupted.observe("Go!", 0);
        interrupted.observe("Go!", 120);
        interrupted.complete(1, "x".repeat(40), 200);
        interrupted.sighted("Something else entirely", 2_500);
        assertEquals("", interrupted.output(2_500));
    }

    @Test public void lateResultsShowWithinTheirWindow() {
        for (long at : new long[] {1_200, 1_500}) {
            CaptionGate gate = new CaptionGate();
            gate.showLateResults(true);
            gate.lateResultWindow(300);
            gate.observe("First line here.", 0);
            gate.observe("First line here.", 120);
            gate.observe("Second line now.", 1_000);
            assertEquals(2, gate.observe("Second line now.", 1_120));
            assertEquals(at == 1_200, gate.complete(1, "Birinci", at));
        }
        CaptionGate off = new CaptionGate();
        off.observe("First line here.", 0);
        off.observe("First line here.", 120);
        off.observe("Second line now.", 1_000);
        off.observe("Second line now.", 1_120);
        assertFalse(off.complete(1, "Birinci", 1_200));
        off.reset();
        assertFalse(off.complete(2, "İkinci", 1_300));
    }

    @Test public void keyGuardStandInsContextWordsAndHintParts() {
        MenuKeyGuard.Masked two = MenuKeyGuard.mask("X or O", true);
        assertEquals("O 850 8020 X", two.restore("802 850 8020 801"));
        assertEquals("X", two.restore("\u0668\u0660\u0661"));
        assertFalse(MenuKeyGuard.mask("Level 812: press X", true).changed());
        assertEquals("Press the 801 button", MenuKeyGuard.mask("Press the A button", true).text);
        assertEquals("A new game", MenuKeyGuard.mask("A new game", true).text);
        assertEquals("801 or 802", MenuKeyGuard.mask("A or X", true).text);
        assertEquals("Salt & pepper", MenuKeyGuard.mask("Salt & pepper", true).text);
        assertEquals("Xbox Menu", MenuKeyGuard.mask("Xbox Menu", true).text);
        assertTrue(MenuKeyGuard.mask("X O", true).onlyButtons());
        MenuKeyGuard.Masked many = MenuKeyGuard.mask("X ".repeat(100).trim(), true);
        assertTrue(many.text.endsWith("899 X"));

        List<int[]> parts = MenuKeyGuard.hintParts("X Jump O Back");
        assertArrayEquals(new int[] {0, 6}, parts.get(0));
        assertArrayEquals(new int[] {7, 13}, parts.get(1));
        assertArrayEquals(new int[] {0, 6}, MenuKeyGuard.hintParts("Jump X Back O").get(0));
        assertEquals(1, MenuKeyGuard.hintParts("Press X Jump O Back").size());
        assertArrayEquals(new int[] {0, 5}, MenuKeyGuard.hintParts("X & O").get(0));
        assertEquals(1, MenuKeyGuard.hintParts("X & O").size());
    }

    @Test public void normalisationInGateAndLease() {
        assertEquals("Hi there", CaptionGate.normalize(" Hi \u2022 there\n"));
        assertEquals("guess what", CaptionGate.normalize("Quess what"));
        assertEquals("Quit", CaptionGate.normalize("Quit"));
        assertEquals("a b", CaptionGate.normalize("a\u0000\u200bb"));
        assertEquals("\u00e9", CaptionGate.normalize("e\u0301"));
        assertTrue(CaptionGate.sameObservedLine("Go.", "go"));
        assertFalse(CaptionGate.sameObservedLine("5.", "5"));
        assertFalse(CaptionGate.sameObservedLine("This line is long enough.", "This line is long enough"));

        CaptionLease lease = new CaptionLease();
        assertFalse(lease.accept(0, "x", 99, 0));
        assertFalse(lease.accept(0, "x", 3_001, 0));
        assertFalse(lease.accept(0, "x".repeat(1_201), 1_000, 0));
        assertTrue(lease.accept(0, "  Merhaba \u2022 dünya ", 1_000, 0));
        assertEquals("Merhaba dünya", lease.current(999));
        assertEquals("", lease.current(1_000));
        assertFalse(lease.accept(0, "eski", 1_000, 0));
        assertEquals(1, lease.resume());
        assertEquals("", lease.current(0));
        lease.reset();
        assertTrue(lease.accept(0, "yeni", 1_000, 0));
    }

    @Test public void lanBoundaryAndTextOpacity() {
        assertTrue(LanRequestBoundary.allows("192.168.1.5", "192.168.1.10:8765", null));
        assertTrue(LanRequestBoundary.allows("172.16.0.1", "10.0.0.1", ""));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", "192.168.1.10", "http://192.168.1.10"));
        assertFalse(LanRequestBoundary.allows("8.8.8.8", "192.168.1.10", null));
        assertFalse(LanRequestBoundary.allows("172.32.0.1", "192.168.1.10", null));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", "example.com", null));
        assertFalse(LanRequestBoundary.allows("192.168.01.5", "192.168.1.10", null));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", "192.168.1.10/v1", null));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", "a@192.168.1.10", null));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", "192.168.1.10:0", null));
        assertFalse(LanRequestBoundary.allows("192.168.1.5", null, null));

        assertEquals(100, TextOpacity.percent("50"), 0);
        assertEquals(100, TextOpacity.percent(Double.NaN), 0);
        assertEquals(0, TextOpacity.percent(-5), 0);
        assertEquals(128, TextOpacity.alpha(50));
        assertEquals(255, TextOpacity.alpha(150));
    }
}
