/*
 * The rules that the receiver and the main screen rest on, one group a class: caption placement,
 * menu lines, caption style, the session owner, the grant lifetime, overlay access, receiver
 * status and start tokens.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.BindException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric because captionStyle reads real SharedPreferences from the application
 * context.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {
    /**
     * Builds an area with the keys x, y, w and h.
     */
    private static JSONObject area(double x, double y, double w, double h) throws Exception {
        return new JSONObject().put("x", x).put("y", y).put("w", w).put("h", h);
    }

    @Test public void captionPlacement() throws Exception {
        // The saved box's width wins, the area's padded height wins, and the left edge clamps.
        assertArrayEquals(new int[] {0, 783, 1651, 189}, CaptionPlacement.window(1920, 1080,
                7, 60, 86, 15, new float[] {0.125f, 0.75f, 0.25f, 0.125f}));
        // With no area the window is {134, 648, 1651, 162}; with the area above, the width stays
        // 1651, x clamps to 0, y moves to 783 and the height grows to 189.
        assertArrayEquals(new int[] {134, 648, 1651, 162},
                CaptionPlacement.window(1920, 1080, 7, 60, 86, 15, null));
        // Here x + w is 1.1, and the area is refused.
        assertNull(CaptionPlacement.parseArea(area(0.5, 0.5, 0.6, 0.1)));
        // A height of 0.31 is refused, and so is an x given as a string.
        assertNull(CaptionPlacement.parseArea(area(0.1, 0.1, 0.3, 0.31)));
        assertNull(CaptionPlacement.parseArea(new JSONObject().put("x", "0.1")));
        // x + w is 1.0005 here; the width comes back as 0.5, which is 1 - x, so a tiny overrun is
        // trimmed, not refused.
        assertEquals(0.5f, CaptionPlacement.parseArea(area(0.5, 0.9, 0.5005, 0.1))[2], 1e-6);
        // A cover with an explanation does not cover.
        assertNull(CaptionPlacement.coverArea(true, "açıklama", area(0.1, 0.1, 0.2, 0.1)));
        // The string "true" does not count as a cover flag; only a boolean does.
        assertNull(CaptionPlacement.coverArea("true", "", area(0.1, 0.1, 0.2, 0.1)));
        // The cover ends at 1600 even though the second argument is 3000.
        assertEquals(1_600, CaptionPlacement.coverUntil(0, 3_000));
        // A caption without an explanation counts as an empty one.
        assertTrue(CaptionPlacement.covering(0, 1_600, null, new float[] {0, 0, 1, 1}, false));
        // With the flag set, the background is black whatever colour is given; without it, the
        // colour comes back as given.
        assertEquals("#000000", CaptionPlacement.boxBackground("#141e2b", true));
        assertEquals("#141E2B", CaptionPlacement.boxBackground("#141E2B", false));
        // 237 is 93 percent of 255 (237.15) rounded down.
        assertEquals(237, CaptionPlacement.boxAlpha(93, false));
        // The box grows over the target and stays inside the window.
        assertArrayEquals(new float[] {0, 0, 100, 30}, CaptionPlacement.box(
                new float[] {10, 10, 20, 20}, new float[] {-20, 0, 60, 10}, 10, 10, 100, 40), 0);
        // A NaN coordinate makes the boxes differ even where the other value is 0.
        assertFalse(CaptionPlacement.nearlySame(new float[] {0, 0, 0, Float.NaN},
                new float[] {0, 0, 0, 0}));
    }

    @Test public void menuLines() throws Exception {
        JSONArray lines = new JSONArray().put(new JSONObject().put("text", "  Devam  et ")
                .put("x", 0.1).put("y", 0.5).put("w", 0.2).put("h", 0.05).put("lh", 0.2));
        MenuLines menu = new MenuLines();
        // Later put calls change this same object, so from the next line on the message carries
        // provider "apple".
        JSONObject message = new JSONObject().put("sequence", 2).put("ttlMs", 1_000)
                .put("lines", lines).put("provider", "ai");
        // Provider "ai" is refused.
        assertFalse(menu.accept(message, false, 0));
        assertTrue(menu.accept(message.put("provider", "apple"), false, 0));
        // Outer spaces are trimmed and the double inner space becomes one space.
        assertEquals("Devam et", menu.current(999).get(0).text);
        // The lh value of 0.2 in the input does not reach lineHeight, which stays 0.
        assertEquals(0f, menu.current(999).get(0).lineHeight, 0);
        // Accepted at time 0 with ttlMs 1000, the lines still show at 999 and are gone at 1000.
        assertTrue(menu.current(1_000).isEmpty());
        // A repeated sequence 2 is refused, and so are a sequence given as a string and a ttlMs of
        // 15001.
        assertFalse(menu.accept(message, false, 0));
        assertFalse(menu.accept(new JSONObject(message.toString()).put("sequence", "3"), false, 0));
        assertFalse(menu.accept(new JSONObject(message.toString()).put("sequence", 3)
                .put("ttlMs", 15_001), false, 0));
        // After reset the last sequence is forgotten, so sequence 0 is accepted again.
        menu.reset();
        assertTrue(menu.accept(new JSONObject(message.toString()).put("sequence", 0), false, 0));

        JSONArray many = new JSONArray();
        // This is MAX_ITEMS + 1 lines, and the whole list is refused as null.
        for (int i = 0; i <= MenuLines.MAX_ITEMS; i++) many.put(lines.get(0));
        assertNull(MenuLines.parse(many));
        // x 0.9 with w 0.2 passes the right edge, which rejects the whole list, not just the one
        // line.
        assertNull(MenuLines.parse(new JSONArray().put(new JSONObject(lines.getJSONObject(0)
                .toString()).put("x", 0.9))));
        // A blank line is dropped, leaving an empty list rather than null.
        assertTrue(MenuLines.parse(new JSONArray().put(new JSONObject(lines.getJSONObject(0)
                .toString()).put("text", " "))).isEmpty());
        assertEquals(1, MenuLines.capabilities(false).length());
    }

    @Test public void captionStyle() throws Exception {
        CaptionStyle current = new CaptionStyle();
        // The defaults as JSON, but with a three-digit foreground.
        JSONObject style = current.json().put("foreground", "#FFF");
        // Parsing against the current style expands #FFF to #FFFFFF; the one-argument parse
        // refuses the short form.
        assertEquals("#FFFFFF", CaptionStyle.parse(style, current).foreground);
        try { CaptionStyle.parse(style); throw new AssertionError("short colour accepted"); }
        catch (IllegalArgumentException expected) { }
        // left 20 with the default width is refused, and so is the font family "cursive".
        try { CaptionStyle.parse(current.json().put("left", 20)); throw new AssertionError("past the edge"); }
        catch (IllegalArgumentException expected) { }
        try { CaptionStyle.parse(current.json().put("family", "cursive")); throw new AssertionError("font"); }
        catch (IllegalArgumentException expected) { }
        // A wide box flush with the right edge is still the factory position.
        JSONObject wide = current.json().put("width", 96).put("left", 4);
        wide.remove("auto");
        assertTrue(CaptionStyle.parse(wide).auto);
        // Moving top to 30 turns auto off.
        JSONObject moved = current.json().put("top", 30);
        moved.remove("auto");
        assertFalse(CaptionStyle.parse(moved).auto);

        SharedPreferences legacy = RuntimeEnvironment.getApplication()
                .getSharedPreferences("legacy", Context.MODE_PRIVATE);
        // The legacy store keeps int values; load reads font 20 into the float field, and a stored
        // top turns auto off.
        legacy.edit().putInt("top", 40).putInt("font", 20).commit();
        CaptionStyle loaded = CaptionStyle.load(legacy);
        assertEquals(20, loaded.font, 0);
        assertFalse(loaded.auto);
        // A textOpacity of 140 is clamped to 100 rather than refused.
        assertEquals(100, CaptionStyle.parse(current.json().put("textOpacity", 140)).textOpacity, 0);
    }

    @Test public void providersSessionOwnerAndGrantLifetime() {
        // A null provider defaults to "google"; a number, or "ai" with the flag false, gives null.
        assertEquals("google", CaptionProvider.parse(null, false));
        assertNull(CaptionProvider.parse(1, true));
        assertNull(CaptionProvider.parse("ai", false));

        SessionOwner owner = new SessionOwner();
        owner.replace("abc");
        // The match needs the exact case "Bearer " and the exact token; replacing with an empty
        // token matches nothing.
        assertTrue(owner.isReplaced("Bearer abc"));
        assertFalse(owner.isReplaced("bearer abc"));
        assertFalse(owner.isReplaced("Bearer abcd"));
        owner.replace("");
        assertFalse(owner.isReplaced("Bearer abc"));

        OverlayGrantLifetime standard = new OverlayGrantLifetime(OverlayGrantLifetime.Mode.STANDARD_PLATFORM_GRANT);
        // Under the standard grant, stopping is not claimed while the grant holds.
        assertTrue(standard.permits(true));
        assertFalse(standard.claimStop());
        // One permits(false) drops the grant for good, so permits(true) stays false afterward;
        // claimStop is true exactly once.
        assertFalse(standard.permits(false));
        assertFalse(standard.permits(true));
        assertTrue(standard.claimStop());
        assertFalse(standard.claimStop());
        // The probe mode permits even without the grant.
        assertTrue(new OverlayGrantLifetime(OverlayGrantLifetime.Mode.APPROVED_OEM_PROBE).permits(false));
    }

    @Test public void overlayAccessStatusAndStartTokens() {
        assertEquals(OverlayAccess.Mode.STANDARD, OverlayAccess.resolve(true, false, false));
        assertEquals(OverlayAccess.Mode.NONE, OverlayAccess.resolve(false, true, false));
        assertEquals(OverlayAccess.Mode.COMPATIBILITY, OverlayAccess.resolve(false, true, true));
        // 4 of 5 attempts still waits, while 5 of 5 has failed.
        assertEquals(OverlayAccess.ProbeStatus.WAITING, OverlayAccess.probeStatus(false, 4, 5));
        assertEquals(OverlayAccess.ProbeStatus.FAILED, OverlayAccess.probeStatus(false, 5, 5));
        // The refusal is reported at level 29 for com.android.settings, not at 34 and not for
        // another settings package.
        assertTrue(OverlayAccess.refusedBySystem(true, false, 29, "com.android.settings"));
        assertFalse(OverlayAccess.refusedBySystem(true, false, 34, "com.android.settings"));
        assertFalse(OverlayAccess.refusedBySystem(true, false, 33, "com.oem.settings"));
        assertTrue(OverlayAccess.guideFirst(true, true, false));
        assertFalse(OverlayAccess.guideFirst(true, true, true));
        assertFalse(OverlayAccess.accessibilityRoute(false, true, true));

        assertEquals(ReceiverStatus.PORT_BUSY, ReceiverStatus.startupFailure(new BindException()));
        assertEquals(ReceiverStatus.OVERLAY_REFUSED, ReceiverStatus.startupFailure(new SecurityException()));
        // Other failures become the fixed text plus the exception's simple class name.
        assertEquals("Alıcı açılamadı: IllegalStateException",
                ReceiverStatus.startupFailure(new IllegalStateException()));
        // Both a status that is no failure and null give null.
        assertNull(ReceiverStatus.failure(ReceiverStatus.CHECKING_UPDATE));
        assertNull(ReceiverStatus.failure(null));

        ReceiverStartOwner starts = new ReceiverStartOwner();
        long token = starts.resume();
        // A token is current only while it matches the latest resume and the flag arguments are
        // false.
        assertTrue(starts.current(token, false, false));
        assertFalse(starts.current(token, true, false));
        starts.pause();
        // pause makes the token stale, and any value other than the latest resume's token is
        // refused.
        assertFalse(starts.current(token));
        assertFalse(starts.current(starts.resume() - 2));
        assertTrue(TvDevice.isTelevision(false, android.content.res.Configuration.UI_MODE_TYPE_TELEVISION));
    }
}
