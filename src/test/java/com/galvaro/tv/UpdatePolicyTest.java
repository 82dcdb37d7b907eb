/*
 * The update policy and the feature flags against the policy stand-in on this machine, reached
 * through the code's own URLs (hosts file and trust store from the build): the update policy as
 * MainActivity joins it, and the feature flags as the app loads them.
 */
package com.galvaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test shares one policy server: reset() rewrites its files before each test, so each test
 * starts with no tv-release.json, a flags file with nothing switched off, and no live flags from
 * an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePolicyTest {
    /**
     * This is the toast text expected whenever the release policy cannot be used, both when the
     * file is absent and when it is malformed.
     */
    private static final String OFFLINE = "Güncelleme kontrol edilemedi. Çevrimdışı devam edebilirsin.";
    /**
     * It is created once in serve() and closed in end(), and tests change behaviour only by
     * rewriting the files in its folder.
     */
    private static PolicyStub policy;
    private TvHost host;

    @BeforeClass public static void serve() throws Exception {
        policy = new PolicyStub(Files.createTempDirectory("policy"));
    }

    @AfterClass public static void end() throws Exception { policy.close(); }

    /**
     * The help preference is committed as completed before any launch. The release file is deleted
     * so a test that writes none sees the missing-policy path.
     */
    @Before public void reset() throws Exception {
        TvFlags.resetForTest();
        Files.deleteIfExists(policy.folder.resolve("tv-release.json"));
        policy.write("app-flags.json", "{\"schema_version\":1,\"off\":[]}");
        host = new TvHost(true, true);
        host.app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("completed", true).commit();
    }

    @After public void stop() { host.close(); }

    /**
     * For example, release(30, 36, true) gives minimum 30, latest 36, enabled true. The tests pick
     * values around 35: 36 as latest offers an update, 36 as minimum blocks, and 35 as latest
     * shows neither.
     */
    private static String release(int minimum, int latest, boolean enabled) {
        return "{\"schema\":1,\"minimumVersionCode\":" + minimum + ",\"latestVersionCode\":"
                + latest + ",\"enabled\":" + enabled + "}";
    }

    /** Launches the main screen and waits for its policy check and what follows it. */
    private void launchAndCheck() throws Exception {
        host.launch();
        // This waits up to 15 000 ms for the policy check to finish. The further 1 000 ms of
        // running lets its toast, dialog or receiver start land before the test asserts.
        host.await(() -> !UpdateCheck.checking(), 15_000);
        host.run(1_000);
    }

    @Test public void noAnswerOrMalformedPolicyToastsAndStartsReceiver() throws Exception {
        launchAndCheck();
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertNotNull(OverlayService.live);
        // The host is closed so the second launch starts a fresh main screen and receiver.
        host.close();

        // The toast is cleared so the second assertion can't pass on the first launch's toast.
        ShadowToast.reset();
        policy.write("tv-release.json", "{\"schema\":1,\"minimumVersionCode\":\"1\"}");
        // The served count is taken before launching, so the later check proves the malformed file
        // was actually fetched. This works because the second fetch runs against a string
        // minimumVersionCode, which ReleasePolicy refuses.
        int served = policy.served("tv-release.json");
        launchAndCheck();
        assertTrue(policy.served("tv-release.json") > served);
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        assertNotNull(OverlayService.live);
    }

    @Test public void newerVersionOffersCancelableDialogAndReceiverRuns() throws Exception {
        // A minimum of 30 is below the installed version and a latest of 36 is above it, so the
        // update is optional.
        policy.write("tv-release.json", release(30, 36, true));
        launchAndCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Yeni sürüm hazır", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertNotNull(OverlayService.live);
    }

    @Test public void forcedUpdateCannotBeCancelledAndReceiverWontRun() throws Exception {
        // A minimum of 36 is above the installed version, so the check blocks.
        policy.write("tv-release.json", release(36, 36, true));
        launchAndCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Güncelleme gerekli", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(UpdateCheck.blocked());
        assertNull(OverlayService.live);
        // Starting the receiver directly still leaves it dead while the check blocks.
        host.app.startForegroundService(new Intent(host.app, OverlayService.class));
        host.settle();
        assertNull(OverlayService.live);
        // The close button finishes the main screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(host.stack.isEmpty());

        // A disabled release blocks every version, with its own message.
        policy.write("tv-release.json", release(1, 35, false));
        launchAndCheck();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("TV çevirisi geçici olarak kullanılamıyor. Güncelleme sayfasını kontrol et.",
                shadowOf(dialog).getMessage().toString());
        assertNull(OverlayService.live);

        // A later plain policy lets the receiver run again.
        policy.write("tv-release.json", release(1, 35, true));
        host.close();
        launchAndCheck();
        assertFalse(UpdateCheck.blocked());
        assertNotNull(OverlayService.live);
    }

    /**
     * commit() writes the cached off set synchronously, so it is in place before TvFlags.load
     * reads it.
     */
    private SharedPreferences bridge(Set<String> cachedOff) {
        SharedPreferences bridge = host.app.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        bridge.edit().putStringSet("featureFlagsOff", cachedOff).commit();
        return bridge;
    }

    /**
     * The cached "cached" is off right after load. Once the fetch lands, the fetched set replaces
     * it whole: "cached" turns back on, "fetched" turns off, and the empty name is dropped.
     */
    @Test public void cachedFlagsApplyAtOnceAndFetchedSetReplacesThem() throws Exception {
        policy.write("app-flags.json", "{\"schema_version\":1,\"off\":[\"fetched\",\"\"]}");
        SharedPreferences bridge = bridge(Set.of("cached"));
        TvFlags.load(bridge);
        assertFalse(TvFlags.on("cached"));
        host.await(() -> TvFlags.on("cached"), 10_000);
        assertFalse(TvFlags.on("fetched"));
        // The cache write is awaited separately from the live set, since it may land later.
        host.await(() -> bridge.getStringSet("featureFlagsOff", Set.of()).contains("fetched"), 2_000);
        assertEquals(Set.of("fetched"), bridge.getStringSet("featureFlagsOff", Set.of()));
    }

    @Test public void refusedFlagsAnswerKeepsLiveSetAndCache() throws Exception {
        // A schema_version given as a string is refused, so neither the live set nor the cache may
        // change.
        policy.write("app-flags.json", "{\"schema_version\":\"1\",\"off\":[\"fetched\"]}");
        SharedPreferences bridge = bridge(Set.of("cached"));
        int served = policy.served("app-flags.json");
        TvFlags.load(bridge);
        // No state change marks a refused answer, so the test waits for the request to be served,
        // then sleeps 500 ms so a wrongly applied answer would have time to show.
        host.await(() -> policy.served("app-flags.json") > served, 10_000);
        Thread.sleep(500);
        assertFalse(TvFlags.on("cached"));
        assertTrue(TvFlags.on("fetched"));
        assertEquals(Set.of("cached"), bridge.getStringSet("featureFlagsOff", Set.of()));
    }

    @Test public void accessibilitySwitchedOffTakesCompatibilityRouteAway() throws Exception {
        host.close();
        host = new TvHost(true, false);
        // The connect's own fetch answers with nothing switched off: once it lands (the cached
        // "cached" is gone), the bridge is connected.
        bridge(Set.of("cached"));
        // The service is built and onServiceConnected is called directly; each call starts its own
        // flags fetch.
        var compat = Robolectric.buildService(CompatAccessibilityService.class).create();
        compat.get().onServiceConnected();
        host.await(() -> TvFlags.on("cached"), 10_000);
        assertTrue(CompatOverlayBridge.connected());
        // A later connect's fresh fetch switches the route off.
        policy.write("app-flags.json", "{\"schema_version\":1,\"off\":[\"tv_overlay_accessibility\"]}");
        // Resetting the flags before the second connect means only the fresh fetch can turn
        // tv_overlay_accessibility off.
        TvFlags.resetForTest();
        compat.get().onServiceConnected();
        host.await(() -> !TvFlags.on(TvFlags.TV_OVERLAY_ACCESSIBILITY), 10_000);
        assertFalse(CompatOverlayBridge.connected());
        host.app.startForegroundService(new Intent(host.app, OverlayService.class));
        host.settle();
        assertNull(OverlayService.live);
        assertEquals(ReceiverStatus.OVERLAY_REFUSED, OverlayService.state);
        // The service is destroyed so it doesn't outlive the test.
        compat.destroy();
    }
}
