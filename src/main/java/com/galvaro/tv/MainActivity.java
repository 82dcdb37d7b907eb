/*
 * The launcher screen. On a television it opens the first-run tutorial until it has been
 * completed, runs the update-policy check on every resume and starts the receiver when that check
 * completes, then refreshes the receiver's status, pairing code, pairing QR and address every
 * second while resumed. Without overlay access it shows the grant button, which leads to the
 * accessibility route or the standard overlay settings, and to the OEM probe when the system
 * refuses. Any other device gets only a notice and the phone app link.
 */
package com.galvaro.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends androidx.activity.ComponentActivity {
    /** How long the OEM probe waits for the receiver to come up. */
    static final long PROBE_MS = 5_000;
    private final UpdateCheck updates = new UpdateCheck();
    private final ReceiverStartOwner starts = new ReceiverStartOwner();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** All null on a device that is not a television. */
    private TextView status, code, address;
    private ImageView qr;
    private Button retry, grant, renew;
    /** The pairing URI that the QR shows, so it is encoded again only when it changes. */
    private String shownUri;
    /**
     * Set while the standard overlay settings are open, with the package that answers them, so
     * the return can tell a refusal by the system apart.
     */
    private boolean overlayRequested;
    private String settingsPackage;
    /** Elapsed-realtime deadline of a running OEM probe; 0 while none runs. */
    private long probeUntil;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LinearLayout c = HelpActivity.page(this);
        if (!TvDevice.isTelevision(this)) {
            HelpActivity.text(c, T.t("GalvaRo TV bir televizyon uygulamasıdır. Bu cihazda "
                    + "telefon uygulamasını kullan."), 18, true);
            HelpActivity.button(c, T.t("Telefon uygulamasını indir"),
                    () -> open(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.mobile_app_url)))));
            return;
        }
        // The flags are loaded before any of them is read.
        TvFlags.load(getSharedPreferences("bridge", MODE_PRIVATE));
        HelpActivity.text(c, "GalvaRo TV", 26, true);
        status = HelpActivity.text(c, "", 18, true);
        code = HelpActivity.text(c, "", 40, true);
        qr = new ImageView(this);
        qr.setContentDescription(T.t("Eşleştirme QR kodu"));
        c.addView(qr, new LinearLayout.LayoutParams(HelpActivity.dp(this, 200),
                HelpActivity.dp(this, 200)));
        address = HelpActivity.text(c, "", 16, true);
        retry = HelpActivity.button(c, T.t("Tekrar dene"), this::startReceiver);
        grant = HelpActivity.button(c, T.t("TV üstü yazı izni ver"), this::grantAccess);
        renew = HelpActivity.button(c, T.t("Yeni kod"), () -> {
            OverlayService service = OverlayService.live;
            if (service != null) service.rotatePin();
            refresh();
        });
        HelpActivity.button(c, T.t("Yardım"), this::help);
        if (!HelpActivity.completed(this)) {
            startActivity(new Intent(this, HelpActivity.class).putExtra("first", true));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Telemetry.screen("main");
        if (status == null) return;
        if (overlayRequested) {
            overlayRequested = false;
            if (OverlayAccess.refusedBySystem(true, Settings.canDrawOverlays(this),
                    Build.VERSION.SDK_INT, settingsPackage)) probe();
        }
        updates.resume();
        // The receiver starts only if this resume is still current when the check completes.
        long token = starts.resume();
        updates.run(this, () -> {
            if (starts.current(token, isFinishing(), isDestroyed())) startReceiver();
        });
        main.post(tick);
    }

    @Override protected void onPause() {
        updates.pause();
        starts.pause();
        main.removeCallbacks(tick);
        super.onPause();
    }

    private boolean overlayAccess() {
        return Settings.canDrawOverlays(this) || CompatOverlayBridge.connected();
    }

    private void startReceiver() {
        if (overlayAccess()) startForegroundService(new Intent(this, OverlayService.class));
        refresh();
    }

    private final Runnable tick = new Runnable() { public void run() {
        refresh();
        main.postDelayed(this, 1000);
    }};

    private void refresh() {
        OverlayService service = OverlayService.live;
        String state = UpdateCheck.checking() ? ReceiverStatus.CHECKING_UPDATE : OverlayService.state;
        status.setText(state);
        retry.setVisibility(ReceiverStatus.failure(state) != null ? View.VISIBLE : View.GONE);
        if (probeUntil != 0 && OverlayAccess.probeStatus(service != null,
                SystemClock.elapsedRealtime(), probeUntil) != OverlayAccess.ProbeStatus.WAITING) {
            probeUntil = 0;
        }
        grant.setVisibility(service == null && probeUntil == 0 && !overlayAccess()
                ? View.VISIBLE : View.GONE);
        renew.setVisibility(service != null ? View.VISIBLE : View.GONE);
        if (service == null) {
            code.setText("");
            address.setText("");
            showQr("");
            return;
        }
        // An expired code is renewed before it is shown.
        service.ensurePairingCode();
        code.setText(service.pairingCode());
        address.setText(OverlayService.addresses() + ":" + OverlayService.PORT);
        showQr(service.pairingUri());
    }

    private void showQr(String uri) {
        if (uri.equals(shownUri)) return;
        shownUri = uri;
        int[] pixels = QrPixels.render(uri);
        qr.setVisibility(pixels == null ? View.GONE : View.VISIBLE);
        if (pixels != null) qr.setImageBitmap(Bitmap.createBitmap(pixels, QrPixels.SIZE,
                QrPixels.SIZE, Bitmap.Config.ARGB_8888));
    }

    /**
     * The accessibility route opens the accessibility settings, and the service brings this
     * screen back once it connects; otherwise the standard overlay settings open. A settings
     * screen that will not open leads to the OEM probe.
     */
    private void grantAccess() {
        boolean standard = Settings.canDrawOverlays(this);
        OverlayAccess.SettingsRoute route = OverlayAccess.accessibilityRoute(false, standard,
                TvFlags.on(TvFlags.TV_OVERLAY_ACCESSIBILITY))
                ? OverlayAccess.compatibilitySettingsRoute(standard)
                : OverlayAccess.SettingsRoute.STANDARD;
        if (route == OverlayAccess.SettingsRoute.COMPATIBILITY) {
            getSharedPreferences("bridge", MODE_PRIVATE).edit()
                    .putBoolean("accessibilitySetupPending", true).apply();
            if (!open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))) probe();
            return;
        }
        Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        ResolveInfo handler = getPackageManager().resolveActivity(settings, 0);
        settingsPackage = handler == null ? null : handler.activityInfo.packageName;
        overlayRequested = open(settings);
        if (!overlayRequested) probe();
    }

    /** Asks the receiver for one standard overlay attempt without the grant. */
    private void probe() {
        getSharedPreferences("bridge", MODE_PRIVATE).edit()
                .putBoolean("overlayProbeRequested", true).apply();
        probeUntil = SystemClock.elapsedRealtime() + PROBE_MS;
        startForegroundService(new Intent(this, OverlayService.class));
    }

    private void help() {
        startActivity(new Intent(this, HelpActivity.class).putExtra("first",
                OverlayAccess.guideFirst(true, Settings.canDrawOverlays(this),
                        TvFlags.on(TvFlags.TV_OVERLAY_ACCESSIBILITY))));
    }

    private boolean open(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException unavailable) {
            return false;
        }
    }
}
