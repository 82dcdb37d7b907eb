/*
 * Runs a foreground service on a TV that takes caption and menu updates from a paired phone over
 * the local network and draws them above other apps. Startup picks either a standard overlay
 * window or a compatibility bridge, issues an eight-digit pairing code, restores any saved session
 * token, starts the HTTP receiver and then begins a 50 ms main-thread tick. Requests arrive on
 * receiver threads. They are authenticated and applied while holding the service monitor, and they
 * leave their results in volatile fields and in the lease and menu objects. The tick reads those
 * on the main thread and pushes text, placement and menu lines to the views, while the static live
 * and state fields expose the running instance and a status string.
 */
package com.galvaro.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.galvaro.core.CaptionLease;
import com.galvaro.core.LanRequestBoundary;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayService extends Service {
    /**
     * Fixed TCP port for the receiver; the pairing URI carries only the host, so the phone side
     * has to already know this number.
     */
    public static final int PORT = 8765;
    private static final String REVOKED_MESSAGE = "TV üstü yazı izni kapatıldı";
    /**
     * Set only after startup fully succeeds and cleared in onDestroy; the revocation path checks
     * it still points here before overwriting state.
     */
    public static volatile OverlayService live;
    /**
     * onDestroy keeps messages that start with "Alıcı" or contain "izni", so a startup or
     * permission failure message outlives the stop instead of being replaced.
     */
    public static volatile String state = "Durduruldu";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the leased caption; the tick asks it for the text that is valid at a given
     * elapsed-realtime instant.
     */
    private final CaptionLease lease = new CaptionLease();
    private final MenuLines menu = new MenuLines();
    private Receiver server; private WindowManager windows; private SubtitleView view; private MenuView menuView; private boolean menuRefused;
    /**
     * grantLifetime stays null until startup picks an overlay mode, and while it is null no work
     * is allowed. compatibilityMissingSince is 0 while the bridge is connected, otherwise the
     * elapsed time it was first seen missing.
     */
    private volatile OverlayGrantLifetime grantLifetime; private boolean compatibilityOverlay; private long compatibilityMissingSince;
    /**
     * pin and token are written under the monitor but read by the tick and pairingCode without it,
     * hence volatile; owner remembers a replaced token so its holder can be told so.
     */
    private volatile String pin = ""; private volatile String token = ""; private final SessionOwner owner = new SessionOwner();
    /**
     * Deadlines in elapsedRealtime milliseconds: pairUntil bounds the pin, sessionUntil bounds the
     * token.
     */
    private volatile long pairUntil; private long sessionUntil;
    /**
     * All elapsedRealtime milliseconds; zero means inactive or never.
     */
    private volatile long testUntil, stylePreviewUntil, coverUntil, lastReceived, receivedCaptions;
    /**
     * captionArea is written by the receiver and read by the tick; placedArea and placedLine cache
     * the last layout request and its outcome.
     */
    private boolean followLine; private volatile float[] captionArea; private float[] placedArea, placedLine;
    private volatile String translationProvider = "google";
    /**
     * Pairing rate limit: at most five wrong codes per 30-second window.
     */
    private int failures; private long failureWindow;

    @Override public void onCreate() {
        super.onCreate();
        // Quits at once on non-TV devices or when UpdateCheck.blocked() is true, before any
        // notification or window exists.
        if (!TvDevice.isTelevision(this) || UpdateCheck.blocked()) { stopSelf(); return; }
        TvFlags.load(getSharedPreferences("bridge", MODE_PRIVATE));
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("captions", T.t("TV altyazısı"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, OverlayService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "captions").setSmallIcon(android.R.drawable.ic_menu_slideshow).setContentTitle(T.t("GalvaRo TV etkin")).setContentText(T.t("Altyazı alıcısı")).setOngoing(true).addAction(android.R.drawable.ic_media_pause, T.t("Durdur"), stop).build();
        // Going foreground happens before overlay work, so the service is already foreground even
        // when the try block below fails and calls stopSelf.
        startForeground(1, n);
        try {
            windows = (WindowManager) getSystemService(WINDOW_SERVICE);
            SharedPreferences local = getSharedPreferences("bridge", MODE_PRIVATE);
            boolean probeRequested = local.getBoolean("overlayProbeRequested", false);
            // The probe flag is removed immediately, so one request allows at most one probe
            // attempt even if this startup then fails.
            local.edit().remove("overlayProbeRequested").apply();
            // STANDARD adds the window directly. Any other mode, or COMPATIBILITY whose show()
            // fails, falls into the probe branch, and without a probe a SecurityException reaches
            // the first catch.
            OverlayAccess.Mode mode = OverlayAccess.resolve(Settings.canDrawOverlays(this),
                    CompatOverlayBridge.enabled(), CompatOverlayBridge.connected());
            if (mode == OverlayAccess.Mode.STANDARD) {
                grantLifetime = new OverlayGrantLifetime(OverlayGrantLifetime.Mode.STANDARD_PLATFORM_GRANT);
                view = new SubtitleView(this); windows.addView(view, layout(this, windows, overlayType()));
            } else if (mode != OverlayAccess.Mode.COMPATIBILITY || !CompatOverlayBridge.show()) {
                // A probe that the platform denies makes addView throw, which is also handled as a
                // permission failure below.
                if (OverlayAccess.mayProbeStandardOverlay(probeRequested, false)) {
                    grantLifetime = new OverlayGrantLifetime(OverlayGrantLifetime.Mode.APPROVED_OEM_PROBE);
                    view = new SubtitleView(this); windows.addView(view, layout(this, windows, overlayType()));
                    Log.i("GalvaRoOverlay", "OEM overlay probe succeeded");
                } else throw new SecurityException("overlay access unavailable");
            } else {
                grantLifetime = new OverlayGrantLifetime(OverlayGrantLifetime.Mode.COMPATIBILITY);
                compatibilityOverlay = true;
            }
            // A fresh code without revoking, so the saved token restored next is kept.
            issuePin(false);
            SharedPreferences preferences = getSharedPreferences("bridge", MODE_PRIVATE);
            // The saved expiry is wall-clock time because elapsedRealtime restarts at boot; it is
            // turned into an elapsed deadline capped at 30 days, e.g. 2 days left gives
            // sessionUntil = now + 172,800,000.
            long remaining = preferences.getLong("pairedUntil", 0L) - System.currentTimeMillis();
            if (remaining > 0) {
                token = preferences.getString("pairedToken", "");
                sessionUntil = SystemClock.elapsedRealtime() + Math.min(remaining, 30L * 86_400_000L);
            }
            // NanoHTTPD start(timeout, daemon): 2000 ms socket read timeout on a daemon listener
            // thread.
            server = new Receiver(); server.start(2000, true);
            followLine = CaptionStyle.load(getSharedPreferences("bridge", MODE_PRIVATE)).auto;
            // live is published and the tick started only after every earlier step succeeded.
            live = this; state = "Bağlantı bekleniyor"; main.post(tick);
            Telemetry.event("tv_receiver_started", compatibilityOverlay ? "compatibility" : "standard");
        } catch (SecurityException e) {
            Log.i("GalvaRoOverlay", "OEM overlay probe denied");
            Telemetry.event("tv_receiver_failed", "permission");
            Telemetry.error("overlay_permission", e);
            state = ReceiverStatus.startupFailure(e);
            stopSelf();
        }
        catch (Exception e) {
            Telemetry.event("tv_receiver_failed", "startup");
            Telemetry.error("receiver_startup", e);
            state = ReceiverStatus.startupFailure(e); stopSelf();
        }
    }

    private static int overlayType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * A null area makes the placement use only the stored style box.
     */
    static WindowManager.LayoutParams layout(Context context, WindowManager manager, int type) {
        return layout(context, manager, type, null);
    }

    /**
     * CaptionPlacement.window maps screen size, style box and optional area to position[0..3] as
     * x, y, width, height. The flags keep the overlay from taking focus or touches, so remote
     * input still reaches the app underneath.
     */
    static WindowManager.LayoutParams layout(Context context, WindowManager manager, int type, float[] area) {
        int[] screen = screenSize(manager);
        CaptionStyle style = CaptionStyle.load(context.getSharedPreferences("bridge", MODE_PRIVATE));
        int[] position = CaptionPlacement.window(screen[0], screen[1], style.left, style.top, style.width, style.height, area);
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(position[2], position[3], type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        // TOP|LEFT makes x and y offsets from the top-left corner, matching the placement
        // coordinates.
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.x = position[0];
        p.y = position[1];
        p.setTitle("GalvaRo captions"); return p;
    }

    private static int[] screenSize(WindowManager manager) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = manager.getDefaultDisplay();
        // Real metrics cover the full panel including system bars, so overlay coordinates match
        // the whole screen.
        display.getRealMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Returns the area actually shown, or null. An area nearly equal to the last one returns the
     * cached result without a window update, including a cached null after a failed update.
     */
    private float[] placeCaption(float[] area) {
        if (CaptionPlacement.nearlySame(area, placedArea)) return placedLine;
        WindowManager.LayoutParams params = layout(this, windows, overlayType(), area);
        try { windows.updateViewLayout(view, params); }
        catch (RuntimeException e) {
            // Recording the area despite the failure stops the tick from retrying the same update
            // twenty times a second; null tells the caller nothing was placed.
            placedArea = area; placedLine = null;
            Telemetry.error("caption_place", e);
            return null;
        }
        placedArea = area; placedLine = area; return area;
    }

    /**
     * Runs on the main thread every 50 ms; once overlayGrantAllowsWork returns false it stops
     * rescheduling, since that call posts the stop.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (!overlayGrantAllowsWork()) return;
        if (view != null || compatibilityOverlay) {
        long now = SystemClock.elapsedRealtime();
        boolean test = now < testUntil, preview = now < stylePreviewUntil;
        // Five-second grace for a lost bridge: missing first at t=1000, still missing at t=5999
        // keeps waiting, at t=6000 the service stops.
        if (compatibilityOverlay && !CompatOverlayBridge.connected()) {
            if (compatibilityMissingSince == 0L) compatibilityMissingSince = now;
            if (now - compatibilityMissingSince < 5_000L) {
                state = "Uyumluluk katmanı yeniden bağlanıyor";
                main.postDelayed(this, 50);
                return;
            }
            state = "Uyumluluk izni kapatıldı";
            stopSelf();
            return;
        }
        if (compatibilityOverlay) {
            compatibilityMissingSince = 0L;
            // Only the reconnect message is reset; any other status stays.
            if ("Uyumluluk katmanı yeniden bağlanıyor".equals(state)) state = "Bağlantı bekleniyor";
            CompatOverlayBridge.show();
        }
        // Test text wins over preview text, and both override the leased caption.
        String text = test ? T.t("TV altyazı testi") + "\n" + T.t("Türkçe: ı İ ş Ş ğ Ğ ç Ç ö Ö ü Ü")
            : preview ? T.t("Türkçe altyazı") + "\n" + T.t("Işık, görüş, özgürlük") : lease.current(now);
        String provider = test || preview ? "test" : translationProvider;
        if (compatibilityOverlay) {
            CompatOverlayBridge.caption(text, provider);
        } else {
            // Standard mode only; displayed is null when placement failed, and covering decides
            // from coverUntil and whether a menu is showing.
            float[] displayed = placeCaption(CaptionPlacement.areaFor(
                    followLine, test || preview, captionArea));
            view.caption(text, provider, displayed, CaptionPlacement.covering(
                    now, coverUntil, text, displayed, !menu.current(now).isEmpty()));
        }
        // The menu needs the standard window; test and preview hide it by passing an empty list.
        if (view != null) showMenu(test || preview ? Collections.emptyList() : menu.current(now));
        if (test) state = "HDMI testi açık";
        else if (preview) state = "Altyazı görünümü önizleniyor";
        else if (lastReceived > 0 && now - lastReceived > 3000) state = "Yeni altyazı bekleniyor";
        else if (lastReceived == 0 && ("HDMI testi açık".equals(state) || "Altyazı görünümü önizleniyor".equals(state))) state = "Bağlantı bekleniyor";
        }
        // Rescheduled even when no view exists, so the loop keeps polling the grant.
        main.postDelayed(this, 50);
    }};

    /**
     * Removes the menu window when there are no lines and creates a full-screen one lazily
     * otherwise. After one failed addView, menuRefused stays true for the service's life, so no
     * retry happens each tick.
     */
    private void showMenu(List<MenuLines.Line> lines) {
        if (lines.isEmpty()) {
            if (menuView != null) {
                try { windows.removeViewImmediate(menuView); }
                catch (IllegalArgumentException ignored) {}
                menuView = null;
            }
            return;
        }
        if (menuView == null) {
            if (menuRefused) return;
            menuView = new MenuView(this);
            WindowManager.LayoutParams p = layout(this, windows, overlayType());
            DisplayMetrics dm = new DisplayMetrics();
            windows.getDefaultDisplay().getRealMetrics(dm);
            // Overrides the caption box with the whole display at the origin.
            p.x = 0; p.y = 0; p.width = dm.widthPixels; p.height = dm.heightPixels;
            p.setTitle("GalvaRo menu");
            try { windows.addView(menuView, p); }
            catch (RuntimeException e) {
                menuView = null; menuRefused = true; Telemetry.error("menu_overlay", e); return;
            }
        }
        menuView.show(lines, menu.provider());
    }

    /**
     * Posted to the main thread after a style change because it touches the window; rereads the
     * auto flag, keeps the last placed area when following the line, else returns to the style
     * box.
     */
    public void refreshLayout() {
        if (compatibilityOverlay) { CompatOverlayBridge.refreshLayout(); return; }
        // A refresh posted after onDestroy cleared the callbacks finds live reset and the view gone.
        if (view == null || live != this) return;
        followLine = CaptionStyle.load(getSharedPreferences("bridge", MODE_PRIVATE)).auto;
        float[] area = followLine ? placedArea : null;
        WindowManager.LayoutParams p = layout(this, windows, overlayType(), area);
        windows.updateViewLayout(view, p);
        placedArea = area; placedLine = area; view.invalidate();
    }
    /**
     * Opens a 180-second window in which a confirm action is accepted.
     */
    public void test() { testUntil = SystemClock.elapsedRealtime() + 180_000; }
    public void endTest() { testUntil = 0; }

    /**
     * Called from the main thread and receiver threads, so grantLifetime is read once into a
     * local. The platform permission is rechecked only when the lifetime requires it.
     */
    private boolean overlayGrantAllowsWork() {
        OverlayGrantLifetime lifetime = grantLifetime;
        if (lifetime == null) return false;
        boolean granted = !lifetime.requiresPlatformGrant() || Settings.canDrawOverlays(this);
        boolean allowed = lifetime.permits(granted);
        // The stop is posted to the main thread only when claimStop returns true, and state is
        // touched only if this instance is still the live one.
        if (!allowed && lifetime.claimStop()) main.post(() -> {
            if (live == this) state = REVOKED_MESSAGE;
            stopSelf();
        });
        return allowed;
    }

    /**
     * rotatePin revokes the current session; ensurePairingCode only renews a code that has
     * expired.
     */
    public synchronized void rotatePin() { issuePin(true); }
    public synchronized void ensurePairingCode() {
        if (SystemClock.elapsedRealtime() >= pairUntil) issuePin(false);
    }
    /**
     * Eight digits zero-padded, e.g. 4217 becomes "00004217", valid for 300 s. Revoking clears the
     * token, owner, lease, menu, cover and saved session; the failure count resets either way, so
     * a new code gets five fresh attempts.
     */
    private synchronized void issuePin(boolean revoke) {
        pin = String.format(Locale.ROOT, "%08d", new SecureRandom().nextInt(100_000_000));
        pairUntil = SystemClock.elapsedRealtime() + 300_000; if (revoke) {
            token = ""; owner.clear(); lease.reset(); menu.reset(); coverUntil = 0;
            getSharedPreferences("bridge", MODE_PRIVATE).edit().remove("pairedToken").remove("pairedUntil").apply();
        }
        failures = 0;
    }

    /**
     * Both deadlines are 30 days ahead: elapsed for this run, wall-clock for restarts. The long
     * literal matters, since 30 × 86,400,000 = 2,592,000,000 exceeds the int range.
     */
    private void rememberSession(long now) {
        sessionUntil = now + 30L * 86_400_000L;
        getSharedPreferences("bridge", MODE_PRIVATE).edit().putString("pairedToken", token)
                .putLong("pairedUntil", System.currentTimeMillis() + 30L * 86_400_000L).apply();
    }
    public String pairingCode() { return SystemClock.elapsedRealtime() < pairUntil ? pin : "Süre doldu"; }

    public String labStatus() {
        return "";
    }

    private JSONArray supportedProviders() {
        return new JSONArray().put("google").put("apple").put("ai");
    }
    /**
     * Uses the first listed address; returns empty when the no-network message fails the
     * digits-and-dots check or the code has expired.
     */
    public String pairingUri() {
        String host = addresses().split(" / ")[0];
        if (!host.matches("[0-9.]+") || SystemClock.elapsedRealtime() >= pairUntil) return "";
        return new Uri.Builder().scheme("screenbridge").authority("pair").appendQueryParameter("v", "1")
                .appendQueryParameter("host", host).appendQueryParameter("code", pin).build().toString();
    }

    /**
     * The notification's stop action arrives here; START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { if (i != null && "stop".equals(i.getAction())) stopSelf(); return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // Pending ticks are removed first so none touches views being removed;
        // IllegalArgumentException means a view was not attached.
        main.removeCallbacksAndMessages(null);
        if (server != null) server.stop();
        if (view != null) { try { windows.removeViewImmediate(view); } catch (IllegalArgumentException ignored) {} }
        if (menuView != null) { try { windows.removeViewImmediate(menuView); } catch (IllegalArgumentException ignored) {} }
        if (compatibilityOverlay) CompatOverlayBridge.hide();
        live = null; if (!state.startsWith("Alıcı") && !state.contains("izni")) state = "Durduruldu"; super.onDestroy();
    }

    /**
     * Collects site-local IPv4 addresses of up, non-loopback interfaces; an enumeration error
     * keeps whatever was gathered so far.
     */
    public static String addresses() {
        ArrayList<String> result = new ArrayList<>();
        try { for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) if (iface.isUp() && !iface.isLoopback()) for (InetAddress a : Collections.list(iface.getInetAddresses())) if (a instanceof Inet4Address && a.isSiteLocalAddress()) result.add(a.getHostAddress()); } catch (Exception ignored) {}
        return result.isEmpty() ? "Ağ bağlantısı yok" : String.join(" / ", result);
    }

    /**
     * NanoHTTPD subclass whose custom async runner bounds concurrent connections.
     */
    private final class Receiver extends NanoHTTPD {
        Receiver() { super(PORT); setAsyncRunner(new AsyncRunner() {
            private final Set<ClientHandler> clients = ConcurrentHashMap.newKeySet();
            // Core size 0, at most 4 threads, and a SynchronousQueue that buffers nothing, so a
            // fifth simultaneous connection is rejected and closed at once; idle threads end after
            // 30 s.
            private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>());
            @Override public void exec(ClientHandler c) {
                clients.add(c);
                try { pool.execute(c); }
                catch (RejectedExecutionException rejected) { clients.remove(c); c.close(); }
            }
            @Override public void closed(ClientHandler c) { clients.remove(c); }
            // Invoked when the server stops; closes tracked clients and interrupts pool threads.
            @Override public void closeAll() { for (ClientHandler c : clients) c.close(); clients.clear(); pool.shutdownNow(); }
        }); }
        /**
         * Every OK response rechecks the grant, so a revocation during a request turns its success
         * into 403; no-store keeps replies out of caches.
         */
        private Response json(Response.Status status, String body) {
            if (status == Response.Status.OK && !OverlayService.this.overlayGrantAllowsWork())
                return json(Response.Status.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
            Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", body);
            response.addHeader("Cache-Control", "no-store");
            return response;
        }
        /**
         * Order of checks: LAN boundary, POST, grant, body size, full read, JSON parse, then
         * routing under the monitor. Any exception, such as a non-numeric content-length, a short
         * body, bad JSON or a missing field, becomes a 400.
         */
        @Override public Response serve(IHTTPSession s) {
            try {
                if (!LanRequestBoundary.allows(s.getRemoteIpAddress(), s.getHeaders().get("host"),
                        s.getHeaders().get("origin"))) return json(Response.Status.FORBIDDEN, "{\"error\":\"local app requests only\"}");
                if (s.getMethod() != Method.POST) return json(Response.Status.METHOD_NOT_ALLOWED, "{\"error\":\"POST required\"}");
                if (!OverlayService.this.overlayGrantAllowsWork())
                    return json(Response.Status.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
                int length = Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"));
                // Menu bodies may reach 32 KiB only when a standard view exists; everything else
                // is capped at 8 KiB, and a missing or zero length is rejected.
                int maximum = "/v1/menu".equals(s.getUri()) && view != null ? 32_768 : 8_192;
                if (length <= 0 || length > maximum) return json(Response.Status.BAD_REQUEST, "{\"error\":\"body size\"}");
                byte[] body = new byte[length];
                // read may return fewer bytes than asked, so it loops; end of stream before the
                // full length becomes a 400 through the catch.
                for (int offset = 0; offset < length;) {
                    int read = s.getInputStream().read(body, offset, length - offset);
                    if (read < 0) throw new IOException();
                    offset += read;
                }
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // Serializes route handling with rotatePin and issuePin, which lock the same
                // monitor.
                synchronized (OverlayService.this) {
                    // Rechecked inside the lock because the grant may have changed while the body
                    // was read.
                    if (!OverlayService.this.overlayGrantAllowsWork())
                        return json(Response.Status.FORBIDDEN, "{\"error\":\"overlay permission revoked\"}");
                    long now = SystemClock.elapsedRealtime();
                    if ("/v1/session".equals(s.getUri())) {
                        // The counter resets once more than 30 s have passed since the window
                        // began; e.g. wrong codes at 0-4 s give 403 at 10 s, then the count clears
                        // at 30.001 s.
                        if (now - failureWindow > 30_000) { failures = 0; failureWindow = now; }
                        if (failures >= 5) return json(Response.Status.FORBIDDEN, "{\"error\":\"retry in 30s\"}");
                        // Constant-time comparison; an expired code also counts as a failure.
                        if (now >= pairUntil || !MessageDigest.isEqual(pin.getBytes(StandardCharsets.UTF_8), request.optString("code").getBytes(StandardCharsets.UTF_8))) {
                            failures++; return json(Response.Status.UNAUTHORIZED, "{\"error\":\"pairing code\"}");
                        }
                        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
                        // The old token is recorded before it is overwritten so its holder later
                        // gets "replaced" rather than "session".
                        owner.replace(token);
                        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
                        rememberSession(now); lease.reset(); menu.reset(); coverUntil = 0; lastReceived = now;
                        // issuePin(false) retires the used code without revoking the new token.
                        state = "Telefon bağlı"; Telemetry.event("tv_pairing_finished", "success"); issuePin(false);
                        return json(Response.Status.OK, new JSONObject().put("token", token).put("protocol", 1)
                                .put("providers", supportedProviders())
                                .put("capabilities", MenuLines.capabilities(view != null))
                                .put("hdmiConfirmed", getSharedPreferences("bridge", MODE_PRIVATE).getBoolean("hdmi", false)).toString());
                    }
                    String header = s.getHeaders().getOrDefault("authorization", "");
                    // Requires the exact "Bearer <token>" header, compared in constant time; an
                    // empty token rejects everything.
                    if (token.isEmpty() || now >= sessionUntil || !MessageDigest.isEqual(("Bearer " + token).getBytes(StandardCharsets.UTF_8), header.getBytes(StandardCharsets.UTF_8)))
                        return json(Response.Status.UNAUTHORIZED, owner.isReplaced(header)
                                ? "{\"error\":\"replaced\"}" : "{\"error\":\"session\"}");
                    if ("/v1/style".equals(s.getUri())) {
                        SharedPreferences preferences = getSharedPreferences("bridge", MODE_PRIVATE);
                        if (request.has("style")) {
                            CaptionStyle parsed = CaptionStyle.parse(request.getJSONObject("style"), CaptionStyle.load(preferences));
                            preferences.edit().putString("captionStyle", parsed.json().toString()).apply();
                            main.post(OverlayService.this::refreshLayout);
                        }
                        // A preview lasts 30 s or ends when false is sent.
                        if (request.has("preview")) stylePreviewUntil = request.getBoolean("preview") ? now + 30_000 : 0L;
                        return json(Response.Status.OK, new JSONObject()
                                .put("style", CaptionStyle.load(preferences).json())
                                .put("providers", supportedProviders())
                                .put("capabilities", MenuLines.capabilities(view != null)).toString());
                    }
                    if ("/v1/resume".equals(s.getUri())) {
                        // Extends the session and asks the lease which sequence the phone should
                        // send next.
                        rememberSession(now);
                        long sequence = lease.resume();
                        menu.reset(); coverUntil = 0; lastReceived = now; state = "Telefon bağlı";
                        return json(Response.Status.OK, new JSONObject().put("nextSequence", sequence)
                                .put("providers", supportedProviders())
                                .put("capabilities", MenuLines.capabilities(view != null))
                                .put("hdmiConfirmed", getSharedPreferences("bridge", MODE_PRIVATE).getBoolean("hdmi", false)).toString());
                    }
                    if ("/v1/status".equals(s.getUri()) || "/v1/test".equals(s.getUri())) {
                        SharedPreferences preferences = getSharedPreferences("bridge", MODE_PRIVATE);
                        // Test actions run before the shared status reply; confirm is refused
                        // after the 180-second window and stores the visible flag as the HDMI
                        // confirmation.
                        if ("/v1/test".equals(s.getUri())) {
                            String action = request.optString("action");
                            if ("start".equals(action)) test();
                            else if ("confirm".equals(action)) {
                                if (now >= testUntil) return json(Response.Status.BAD_REQUEST, "{\"error\":\"test expired\"}");
                                preferences.edit().putBoolean("hdmi", request.getBoolean("visible")).putBoolean("pendingHdmi", false).apply(); endTest();
                            } else return json(Response.Status.BAD_REQUEST, "{\"error\":\"test action\"}");
                        }
                        lastReceived = now; state = "Telefon bağlı";
                        // The SHA-256 of the current caption lets the phone check what the TV
                        // shows without the text being sent back.
                        String digest = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(lease.current(now).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                        return json(Response.Status.OK, new JSONObject().put("captionSha256", digest)
                                .put("hdmiConfirmed", preferences.getBoolean("hdmi", false))
                                .put("providers", supportedProviders())
                                .put("capabilities", MenuLines.capabilities(view != null))
                                .put("provider", translationProvider)
                                .put("receivedCaptions", receivedCaptions)
                                .put("testRemainingMs", Math.max(0, testUntil - now)).toString());
                    }
                    if ("/v1/caption".equals(s.getUri())) {
                        // Captions are refused until an HDMI test has been confirmed as visible.
                        if (!getSharedPreferences("bridge", MODE_PRIVATE).getBoolean("hdmi", false))
                            return json(Response.Status.FORBIDDEN, "{\"error\":\"HDMI test required\"}");
                        String provider = CaptionProvider.parse(request.opt("provider"), true);
                        if (provider == null) return json(Response.Status.BAD_REQUEST, "{\"error\":\"provider\"}");
                        // lease.accept decides sequence and time-to-live validity; on false
                        // nothing else changes.
                        if (!lease.accept(request.getLong("sequence"), request.getString("text"), request.getLong("ttlMs"), now))
                            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid or stale caption\"}");
                        // Cover data counts only with a standard view; without a cover,
                        // captionArea is derived from the previous area and the new caption, and
                        // coverUntil drops to 0.
                        float[] newCover = view != null
                                ? CaptionPlacement.coverArea(request.opt("cover"),
                                lease.current(now), request.opt("area")) : null;
                        captionArea = view != null ? (newCover != null ? newCover
                                : CaptionPlacement.afterCaption(captionArea, lease.current(now), request.opt("area")))
                                : null;
                        coverUntil = newCover != null
                                ? CaptionPlacement.coverUntil(now, request.getLong("ttlMs")) : 0;
                        translationProvider = provider; receivedCaptions++; lastReceived = now; state = "Telefon bağlı";
                        return json(Response.Status.OK, "{\"ok\":true}");
                    }
                    if ("/v1/menu".equals(s.getUri()) && view != null) {
                        if (!getSharedPreferences("bridge", MODE_PRIVATE).getBoolean("hdmi", false))
                            return json(Response.Status.FORBIDDEN, "{\"error\":\"HDMI test required\"}");
                        if (!menu.accept(request, true, now))
                            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid or stale menu\"}");
                        lastReceived = now; state = "Telefon bağlı";
                        return json(Response.Status.OK, "{\"ok\":true}");
                    }
                }
                // Unknown routes, and menu requests without a standard view, end here.
                return json(Response.Status.NOT_FOUND, "{\"error\":\"route\"}");
            } catch (Exception ignored) { return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid request\"}"); }
        }
        /**
         * Responses are always sent uncompressed.
         */
        @Override protected boolean useGzipWhenAccepted(Response r) { return false; }
    }
}
