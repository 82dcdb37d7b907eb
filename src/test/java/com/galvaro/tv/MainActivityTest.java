/*
 * The start on a TV, overlay access, new and reset pairing codes and a device that is not a TV,
 * through MainActivity as the app joins it, with TvHost playing Android. No policy server runs
 * here, so every update check ends offline and blocks nothing.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TvHost host;

    /**
     * TvFlags keeps static state, so each test starts from reset flags rather than ones a previous
     * test loaded.
     */
    @Before public void reset() { TvFlags.resetForTest(); }
    @After public void stop() { if (host != null) host.close(); }

    /**
     * Commit writes the completion flag before the launch, so MainActivity's onCreate finds the
     * tutorial done and stays on top.
     */
    private void tutorialDone() {
        host.app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("completed", true).commit();
    }

    /**
     * Waits up to 15 s for the receiver to appear, then one more second so the one-second tick has
     * refreshed the screen with its code and address.
     */
    private OverlayService receiver() throws InterruptedException {
        host.await(() -> OverlayService.live != null, 15_000);
        host.run(1_000);
        return OverlayService.live;
    }

    @Test public void firstRunOpensTutorialThenShowsReceiverCodeQrAndAddress() throws Exception {
        host = new TvHost(true, true);
        host.launch();
        // Completion is not stored yet, so onCreate opened the tutorial above the main screen.
        assertTrue(host.top() instanceof HelpActivity);
        host.find("Geç").performClick();
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(HelpActivity.completed(host.app));
        OverlayService live = receiver();
        assertNotNull(live);
        assertTrue(live.pairingCode().matches("[0-9]{8}"));
        assertNotNull(host.find(live.pairingCode()));
        assertNotNull(host.find(OverlayService.addresses() + ":" + OverlayService.PORT));
        assertNotNull(host.find("Bağlantı bekleniyor"));
        // The QR shows exactly when there is a LAN address to pair with.
        ImageView qr = qr(host.top().getWindow().getDecorView());
        // showQr hides the view when QrPixels.render returns null; the test expects that exactly
        // when the pairing URI is empty.
        assertEquals(live.pairingUri().isEmpty() ? View.GONE : View.VISIBLE, qr.getVisibility());
    }

    /**
     * Depth-first search that returns the first ImageView it meets; the test takes it as the QR.
     */
    private static ImageView qr(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        var group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ImageView found = qr(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void accessibilityRouteOpensItsSettingsAndMarksSetupPending() {
        host = new TvHost(true, false);
        tutorialDone();
        host.launch();
        // A second of run time lets the update check finish and the first tick set the grant
        // button's visibility.
        host.run(1_000);
        host.find("TV üstü yazı izni ver").performClick();
        host.settle();
        // grantAccess took the compatibility route: accessibility settings are the last intent
        // sent and the pending mark is saved, while no receiver is started.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, host.outside.getLast().getAction());
        assertTrue(host.app.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                .getBoolean("accessibilitySetupPending", false));
        assertNull(OverlayService.live);
    }

    @Test public void standardRouteOpensOverlaySettingsAndProbesWhenTheyWillNotOpen() throws Exception {
        host = new TvHost(true, false);
        tutorialDone();
        // The cached flags switch the accessibility route off.
        host.app.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit()
                .putStringSet("featureFlagsOff", Set.of(TvFlags.TV_OVERLAY_ACCESSIBILITY)).commit();
        host.launch();
        host.run(1_000);
        host.find("TV üstü yazı izni ver").performClick();
        host.settle();
        Intent settings = host.outside.getLast();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // grantAccess builds the data URI from getPackageName, so it names this app's own package.
        assertEquals(Uri.parse("package:com.galvaro.tv"), settings.getData());
        assertNull(OverlayService.live);

        // A TV without that settings screen: the receiver makes one OEM probe.
        shadowOf(host.app).checkActivities(true);
        host.find("TV üstü yazı izni ver").performClick();
        host.settle();
        assertNotNull(receiver());
        // refresh hides the grant button once the probe has brought the receiver up.
        assertEquals(View.GONE, host.find("TV üstü yazı izni ver").getVisibility());
    }

    @Test public void newCodeDiffersAndExpiredCodeIsRenewed() throws Exception {
        host = new TvHost(true, true);
        tutorialDone();
        host.launch();
        OverlayService live = receiver();
        String first = live.pairingCode();
        host.find("Yeni kod").performClick();
        // The Yeni kod handler calls rotatePin and refresh synchronously, so the new code can be
        // read and found right away.
        String second = live.pairingCode();
        assertNotEquals(first, second);
        assertNotNull(host.find(second));
        // Over 301 s the tick calls refresh each second, and refresh runs ensurePairingCode, so
        // the code present after that time differs from the second one and is on screen.
        host.run(301_000);
        assertTrue(live.pairingCode().matches("[0-9]{8}"));
        assertNotEquals(second, live.pairingCode());
        assertNotNull(host.find(live.pairingCode()));
    }

    @Test public void notTelevisionIsSentToMainWhichOffersPhoneApp() {
        host = new TvHost(false, true);
        host.launch(HelpActivity.class, new Intent());
        // A HelpActivity launch on a non-television device ends with MainActivity on top, which
        // shows only the notice and the phone link.
        assertTrue(host.top() instanceof MainActivity);
        host.find("Telefon uygulamasını indir").performClick();
        host.settle();
        Intent link = host.outside.getLast();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(host.app.getString(R.string.mobile_app_url), link.getDataString());
        assertNull(OverlayService.live);
        // Checks that no start of the receiver was even requested, not just that none is live.
        assertFalse(host.services.containsKey(OverlayService.class));
    }
}
