/*
 * The receiver as Android creates it on a television, from pairing to the compatibility overlay,
 * the phone played by real HTTP requests, and its deadlines reached on Robolectric's clock
 * through the main looper.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * 960x540 dp at xhdpi (2x) makes a 1920x1080 pixel screen, the size passed to
 * CaptionPlacement.window and the width expected of the menu window; native graphics make the
 * views paint real pixels for counting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiverTest {
    /**
     * Created lazily by start and closed after each test, so the receiver's port is free for the
     * next test.
     */
    private TvHost host;
    private final Phone phone = new Phone();

    /**
     * Each test starts from the same TvFlags.
     */
    @Before public void reset() { TvFlags.resetForTest(); }
    @After public void stop() { if (host != null) host.close(); }

    private OverlayService start(boolean overlayGrant) {
        // A host that already exists is reused with its grant setting, and a closed one as well,
        // since close keeps the object.
        if (host == null) host = new TvHost(true, overlayGrant);
        host.app.startForegroundService(new Intent(host.app, OverlayService.class));
        // settle lets TvHost create and start the service; live is null if the service stopped
        // itself.
        host.settle();
        return OverlayService.live;
    }

    /**
     * Captions are refused with 403 until the HDMI test is confirmed, so tests that send captions
     * go through this first.
     */
    private void pairAndConfirmHdmi(OverlayService live) throws Exception {
        assertEquals(200, phone.pair(live.pairingCode()).status);
        assertEquals(200, phone.post("/v1/test", "{\"action\":\"start\"}").status);
        assertEquals(200, phone.post("/v1/test", "{\"action\":\"confirm\",\"visible\":true}").status);
    }

    private static JSONObject caption(long sequence, String text) throws Exception {
        // A ttlMs of 3000 makes an accepted caption vanish after host.run(3_000).
        return new JSONObject().put("sequence", sequence).put("text", text).put("ttlMs", 3000)
                .put("provider", "google");
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V window(Class<V> type) {
        // Skips views of that type that are no longer attached, and returns null when none is
        // attached.
        for (View view : windows()) if (type.isInstance(view) && view.isAttachedToWindow()) return (V) view;
        return null;
    }

    /** Draws the view as the screen would and counts its painted pixels. */
    private static int painted(View view, String picture) throws Exception {
        Bitmap bitmap = TvHost.picture(view, picture);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) if ((bitmap.getPixel(x, y) >>> 24) != 0) count++;
        return count;
    }

    @Test public void pairingGivesTokenCountsWrongCodesAndReplacesTheOldSession() throws Exception {
        OverlayService live = start(true);
        String code = live.pairingCode();
        // After five wrong codes, even the right code is answered 403 "retry in 30s"; 30001 ms on
        // the looper clock lifts the limit.
        for (int i = 0; i < 5; i++) assertEquals(401, phone.pair("00000000").status);
        Phone.Answer limited = phone.pair(code);
        assertEquals(403, limited.status);
        assertEquals("retry in 30s", limited.error());
        host.run(30_001);
        assertEquals(200, phone.pair(code).status);
        String first = phone.token;

        Phone second = new Phone();
        // A second phone pairing with the current code makes the first phone's token answer
        // "replaced".
        assertEquals(200, second.pair(live.pairingCode()).status);
        assertEquals("replaced", phone.post("/v1/status", "{}").error());
        assertEquals(200, second.post("/v1/status", "{}").status);

        // An expired code is refused and counts like a wrong one.
        String stale = live.pairingCode();
        host.run(300_000);
        assertEquals(401, new Phone().pair(stale).status);
        assertTrue(!first.equals(second.token));
    }

    @Test public void resumeGivesNextSequenceAndSavedSessionOutlivesReceiver() throws Exception {
        OverlayService live = start(true);
        pairAndConfirmHdmi(live);
        // After sequence 7, resume answers nextSequence 8 and reports the confirmed HDMI test.
        assertEquals(200, phone.post("/v1/caption", caption(7, "Merhaba")).status);
        Phone.Answer resumed = phone.post("/v1/resume", "{}");
        assertEquals(200, resumed.status);
        assertEquals(8, resumed.json().getLong("nextSequence"));
        assertTrue(resumed.json().getBoolean("hdmiConfirmed"));

        // The old token still resumes with a freshly created OverlayService, so the session lasts
        // longer than the service object.
        host.app.stopService(new Intent(host.app, OverlayService.class));
        host.settle();
        assertNull(OverlayService.live);
        start(true);
        assertEquals(200, phone.post("/v1/resume", "{}").status);
    }

    @Test public void styleIsStoredAnsweredAndPreviewed() throws Exception {
        OverlayService live = start(true);
        phone.pair(live.pairingCode());
        JSONObject style = new JSONObject().put("left", 5).put("top", 70).put("width", 90)
                .put("height", 20).put("font", 40).put("opacity", 80).put("family", "serif")
                .put("bold", true).put("foreground", "#FFFF00").put("background", "#000000");
        Phone.Answer stored = phone.post("/v1/style", new JSONObject().put("style", style));
        assertEquals(200, stored.status);
        // The answer echoes the stored style with its font and foreground.
        assertEquals(40, stored.json().getJSONObject("style").getDouble("font"), 0);
        assertEquals("#FFFF00", stored.json().getJSONObject("style").getString("foreground"));

        // A font out of range is refused and the stored style stays.
        style.put("font", 80);
        // Font 80 is refused with 400, and the font saved in the "bridge" preferences stays 40.
        assertEquals(400, phone.post("/v1/style", new JSONObject().put("style", style)).status);
        assertEquals(40, CaptionStyle.load(host.app.getSharedPreferences("bridge",
                Context.MODE_PRIVATE)).font, 0);

        assertEquals(200, phone.post("/v1/style", "{\"preview\":true}").status);
        // The preview state shows after 100 ms and still shows at 29100 ms, but is gone by 30200
        // ms.
        host.run(100);
        assertEquals("Altyazı görünümü önizleniyor", OverlayService.state);
        host.run(29_000);
        assertEquals("Altyazı görünümü önizleniyor", OverlayService.state);
        host.run(1_100);
        assertFalse(OverlayService.state.equals("Altyazı görünümü önizleniyor"));
        phone.post("/v1/style", "{\"preview\":true}");
        // preview false ends a running preview at once.
        phone.post("/v1/style", "{\"preview\":false}");
        host.run(100);
        assertFalse(OverlayService.state.equals("Altyazı görünümü önizleniyor"));
    }

    @Test public void hdmiTestConfirmsWithinItsWindowAndStatusDigestsTheCaption() throws Exception {
        OverlayService live = start(true);
        phone.pair(live.pairingCode());
        // Before the HDMI test, a caption is refused with 403.
        assertEquals(403, phone.post("/v1/caption", caption(1, "Merhaba")).status);
        assertEquals(200, phone.post("/v1/test", "{\"action\":\"start\"}").status);
        host.run(100);
        assertEquals("HDMI testi açık", OverlayService.state);
        // A confirm 180000 ms after the start is answered "test expired", and "later" is refused
        // as well.
        host.run(180_000);
        Phone.Answer late = phone.post("/v1/test", "{\"action\":\"confirm\",\"visible\":true}");
        assertEquals(400, late.status);
        assertEquals("test expired", late.error());
        assertEquals(400, phone.post("/v1/test", "{\"action\":\"later\"}").status);

        pairAndConfirmHdmi(live);
        // The confirmation is saved under the key "hdmi" in the "bridge" preferences.
        assertTrue(host.app.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("hdmi", false));
        assertEquals(200, phone.post("/v1/caption", caption(1, "Merhaba  dünya")).status);
        JSONObject status = phone.post("/v1/status", "{}").json();
        // The expected digest is of the single-spaced text, though the caption sent had a double
        // space; the text is Base64 without line breaks.
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest("Merhaba dünya".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, status.getString("captionSha256"));
        // Only the caption accepted after confirmation is counted; the earlier 403 is not.
        assertEquals(1, status.getLong("receivedCaptions"));
        assertEquals("google", status.getString("provider"));
    }

    @Test public void acceptedCaptionIsDrawnAndRefusedOnesChangeNothing() throws Exception {
        OverlayService live = start(true);
        pairAndConfirmHdmi(live);
        SubtitleView view = window(SubtitleView.class);
        assertNotNull(view);
        host.run(100);
        // The window exists as soon as HDMI is confirmed but paints nothing before a caption.
        assertEquals(0, painted(view, null));
        assertEquals(200, phone.post("/v1/caption", caption(3, "Merhaba dünya")).status);
        host.run(100);
        // The caption is drawn into target/caption.png, and more than 1000 pixels must be painted.
        assertTrue(painted(view, "target/caption.png") > 1000);

        // Three refusals: a repeated sequence 3, an unknown provider and a ttlMs of 50; none of
        // them replaces or prolongs the shown caption.
        assertEquals(400, phone.post("/v1/caption", caption(3, "Eski")).status);
        assertEquals(400, phone.post("/v1/caption", caption(4, "Kötü").put("provider", "yandex")).status);
        assertEquals(400, phone.post("/v1/caption", caption(5, "Kısa").put("ttlMs", 50)).status);
        // 3000 ms after caption 3 was accepted, its ttl is over and the window is empty again.
        host.run(3_000);
        assertEquals(0, painted(view, null));

        // A cover with an area moves the window over that area, as CaptionPlacement says.
        JSONObject area = new JSONObject().put("x", 0.1).put("y", 0.1).put("w", 0.3).put("h", 0.1);
        // The text is empty, yet the window moves to the covered area and paints something.
        assertEquals(200, phone.post("/v1/caption", caption(6, "").put("cover", true).put("area", area)).status);
        host.run(100);
        var params = (WindowManager.LayoutParams) view.getLayoutParams();
        // The expected position comes from the same rule class, with 1920x1080 as the screen size.
        int[] expected = CaptionPlacement.window(1920, 1080, 7, 60, 86, 15,
                new float[] {0.1f, 0.1f, 0.3f, 0.1f});
        assertEquals(expected[0], params.x);
        assertEquals(expected[1], params.y);
        assertEquals(expected[2], params.width);
        assertTrue(painted(view, null) > 0);
    }

    @Test public void menuLabelsShowFullScreenUntilTheyExpire() throws Exception {
        OverlayService live = start(true);
        pairAndConfirmHdmi(live);
        JSONArray lines = new JSONArray().put(new JSONObject().put("text", "Devam et")
                .put("x", 0.1).put("y", 0.5).put("w", 0.2).put("h", 0.05));
        JSONObject menu = new JSONObject().put("sequence", 1).put("ttlMs", 2000)
                .put("provider", "google").put("lines", lines);
        assertEquals(200, phone.post("/v1/menu", menu).status);
        host.run(100);
        MenuView view = window(MenuView.class);
        assertNotNull(view);
        // The menu window spans the full 1920-pixel width.
        assertEquals(1920, view.getLayoutParams().width);
        assertTrue(painted(view, "target/menu.png") > 1000);
        // The same menu sequence sent again is refused.
        assertEquals(400, phone.post("/v1/menu", menu).status);
        // After its 2000 ms ttl the menu window is detached.
        host.run(2_000);
        assertNull(window(MenuView.class));
    }

    @Test public void refusalsAndRevokedGrant() throws Exception {
        OverlayService live = start(true);
        phone.pair(live.pairingCode());
        // A foreign Origin or a Host header other than the receiver's is refused with 403, even
        // with a valid token.
        assertEquals(403, phone.send("POST", "/v1/status", "127.0.0.1:8765",
                "Origin: http://example.com\r\n", "{}").status);
        assertEquals(403, phone.send("POST", "/v1/status", "example.com", "", "{}").status);
        // GET gives 405; a request with no body, or one of 8193 bytes, gives "body size"; bad JSON
        // gives "invalid request"; an unknown path gives 404.
        assertEquals(405, phone.send("GET", "/v1/status", "127.0.0.1:8765", "", null).status);
        assertEquals("body size", phone.send("POST", "/v1/status", "127.0.0.1:8765", "", null).error());
        assertEquals("body size", phone.post("/v1/status", "x".repeat(8_193)).error());
        assertEquals("invalid request", phone.post("/v1/status", "{not json").error());
        assertEquals(404, phone.post("/v1/other", "{}").status);

        // Revoking the grant in settings shows up on the next request; the settle after it lets
        // the service stop.
        ShadowSettings.setCanDrawOverlays(false);
        Phone.Answer revoked = phone.post("/v1/status", "{}");
        assertEquals(403, revoked.status);
        assertEquals("overlay permission revoked", revoked.error());
        host.settle();
        assertNull(OverlayService.live);
        assertEquals("TV üstü yazı izni kapatıldı", OverlayService.state);
    }

    @Test public void notificationStopActionStopsTheReceiver() throws Exception {
        start(true);
        Notification notification = shadowOf(host.service(OverlayService.class)).getLastForegroundNotification();
        // The notification's first action stops the receiver, and TvHost then holds no
        // OverlayService controller.
        notification.actions[0].actionIntent.send();
        host.settle();
        assertNull(OverlayService.live);
        assertFalse(host.services.containsKey(OverlayService.class));
        assertEquals("Durduruldu", OverlayService.state);
    }

    @Test public void compatibilityOverlayCarriesCaptionsAndStopsFiveSecondsAfterBridgeIsLost() throws Exception {
        // The host starts with no overlay grant, the setup marked as pending and the help marked
        // as done.
        host = new TvHost(true, false);
        host.app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit()
                .putBoolean("accessibilitySetupPending", true).commit();
        host.app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("completed", true).commit();
        ServiceController<CompatAccessibilityService> compat =
                Robolectric.buildService(CompatAccessibilityService.class).create();
        // Connecting the accessibility service puts MainActivity on top; close then clears the
        // stack and services but keeps the host, so start(false) reuses it.
        compat.get().onServiceConnected();
        host.settle();
        // Connecting brings the main screen back once.
        assertTrue(host.top() instanceof MainActivity);
        host.close();

        // Even without the overlay grant the receiver starts, and its caption window paints
        // through the compatibility route.
        OverlayService live = start(false);
        assertNotNull(live);
        pairAndConfirmHdmi(live);
        assertEquals(200, phone.post("/v1/caption", caption(1, "Merhaba dünya")).status);
        host.run(100);
        SubtitleView overlay = window(SubtitleView.class);
        assertNotNull(overlay);
        assertTrue(painted(overlay, null) > 1000);

        compat.destroy();
        // After the service is destroyed, the receiver is still alive and reconnecting at 4900 ms,
        // and stopped by 5100 ms.
        host.run(4_900);
        assertEquals("Uyumluluk katmanı yeniden bağlanıyor", OverlayService.state);
        assertNotNull(OverlayService.live);
        host.run(200);
        assertNull(OverlayService.live);
        assertEquals("Uyumluluk izni kapatıldı", OverlayService.state);
    }
}
