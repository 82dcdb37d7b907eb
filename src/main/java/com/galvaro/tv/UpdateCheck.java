/*
 * Fetches a small JSON release policy over HTTPS on a background worker and shows the result to
 * the current Activity as a toast, an optional update dialog or a blocking dialog. run takes a
 * request id from the shared UpdateCheckState and the Presentation generation, then hands fetch to
 * a two-thread pool. fetch reads under an UpdateReadBudget while an UpdateDeadline watchdog can
 * end the request early. Both paths go through finish, which lets only one result through and
 * posts it to the main looper, where the shared state is settled before the presenter is checked.
 * resume and pause are expected to follow the window lifecycle so that stale results are dropped.
 */
package com.galvaro.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galvaro.core.ReleasePolicy;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Presents backend release policy without ever making offline use a failure state. */
final class UpdateCheck {
    /**
     * When this is empty the whole check is off: checking and blocked report false, and run
     * completes at once without any network work.
     */
    private static final String CHECK_URL = "https://updates.example/tv-release.json";
    private static final String PLAY_STORE_URL = "";
    private static final String DIRECT_DOWNLOAD_URL = "https://updates.example/#download";
    /**
     * Shared by every UpdateCheck instance, so the static checking and blocked queries reflect the
     * newest request from any screen.
     */
    private static final UpdateCheckState policyState = new UpdateCheckState();
    /**
     * Results are posted here so that settling state and touching views happen on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final UpdateDeadline deadlines = new UpdateDeadline();
    // At most two checks run at once; with no queue, a further request is
    // rejected instead of waiting behind them.
    private static final ThreadPoolExecutor fetches = workers("tv-update-check");

    private static ThreadPoolExecutor workers(String threadName) {
        // Core size 0 with a 30 second keep-alive lets idle threads exit, and daemon threads do
        // not keep the process alive.
        return new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS,
                new SynchronousQueue<>(), task -> {
                    Thread thread = new Thread(task, threadName);
                    thread.setDaemon(true);
                    return thread;
                });
    }


    /** True while a policy check is in flight. */
    static boolean checking() {
        return !CHECK_URL.isEmpty() && policyState.checking();
    }

    /** True while a check is in flight or the last policy blocks this version. */
    static boolean blocked() {
        return !CHECK_URL.isEmpty() && policyState.blocked();
    }

    private final UpdateCheckState.Presentation presentation =
            new UpdateCheckState.Presentation();
    /**
     * Always set together with presentation.attach, so the guard at the start of run passes on the
     * request id and turns on generation and Activity state.
     */
    private int activeRequest;
    private AlertDialog dialog;
    /**
     * Callback for the in-flight request. finish takes and clears it, and pause clears it so it
     * never runs for a stopped window.
     */
    private Runnable complete;

    void resume() {
        presentation.resume();
    }

    void pause() {
        presentation.pause();
        // A read cancelled while stopped must not surface when the app returns.
        complete = null;
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog == null) return;
        // The field is cleared before dismiss, so the dismiss listener finds that dialog no longer
        // equals this modal and does nothing.
        AlertDialog closing = dialog;
        dialog = null;
        closing.dismiss();
    }

    void run(Activity activity) {
        run(activity, () -> {});
    }

    void run(Activity activity, Runnable complete) {
        // Captured before any work, and compared by every later valid check on this request.
        long generation = presentation.generation();
        if (CHECK_URL.isEmpty()) {
            // Request 0 marks the no-backend case, and valid skips the shared-state test for it.
            presentation.attach(0);
            if (valid(activity, generation, 0)) complete.run();
            return;
        }
        // Refuses to start when the window generation has moved on or the Activity is finishing or
        // destroyed.
        if (!presentation.current(generation, activeRequest,
                activity.isFinishing(), activity.isDestroyed())) return;
        // A dialog left from an earlier result is closed before the new request takes over.
        dismissDialog();
        // begin raises the shared latest id, so any older request still running from this or
        // another instance fails both settle and current.
        int request = policyState.begin();
        activeRequest = request;
        presentation.attach(request);
        this.complete = complete;
        Context appContext = activity.getApplicationContext();
        // The presenter is also held weakly, because the fetch task may outlive it.
        WeakReference<UpdateCheck> presenter = new WeakReference<>(this);
        // Weak references so a destroyed Activity is not retained during the check.
        WeakReference<Activity> activeActivity = new WeakReference<>(activity);
        try {
            fetches.execute(() -> fetch(request, generation, presenter, activeActivity, appContext));
        } catch (RejectedExecutionException ignored) {
            // Never inline network I/O onto the Activity thread. A rejected
            // probe behaves exactly like an unavailable backend.
            finish(request, generation, presenter, activeActivity, appContext, null,
                    new UpdateCheckState.Settlement());
        }
    }

    /**
     * A result is still wanted only while this instance's generation and request match, the
     * Activity is live and, for a real request, no newer check has begun anywhere.
     */
    private boolean valid(Activity activity, long generation, int request) {
        return presentation.current(generation, request,
                activity.isFinishing(), activity.isDestroyed())
                && (request == 0 || policyState.current(request));
    }

    /** Runs off the UI Looper; the receiver is intentionally not passed to it. */
    private static void fetch(int request, long generation,
            WeakReference<UpdateCheck> presenter, WeakReference<Activity> activeActivity,
            Context appContext) {
        HttpURLConnection connection = null;
        ReleasePolicy policy = null;
        UpdateCheckState.Settlement settlement = new UpdateCheckState.Settlement();
        UpdateReadBudget budget = new UpdateReadBudget();
        // Stays null if opening fails, and then the finish call in finally is the only settlement.
        ScheduledFuture<?> watchdog = null;
        try {
            URL url = new URL(CHECK_URL);
            // Non-HTTPS is rejected before anything is opened; the exception lands in the catch
            // below.
            if (!"https".equals(url.getProtocol())) throw new IllegalArgumentException("HTTPS required");
            connection = (HttpURLConnection) url.openConnection();
            // The watchdog starts before TLS/header waits; per-read timeouts are
            // refreshed below so one slow phase cannot consume the entire window.
            watchdog = deadlines.schedule(
                    () -> finish(request, generation, presenter, activeActivity, appContext, null, settlement),
                    connection::disconnect, budget.remainingMillis());
            // Connect and first-read timeouts are each capped at 3500 ms and at the time left.
            // With a fresh 7000 ms budget both start at 3500.
            connection.setConnectTimeout(Math.min(3500, budget.remainingMillis()));
            connection.setReadTimeout(Math.min(3500, budget.remainingMillis()));
            // Redirects are not followed, so a 3xx response fails the HTTP_OK test and counts as
            // unavailable.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Unavailable");
            // Throws if the whole budget was spent waiting for the response headers.
            budget.check();
            // Hard cap the largest amount that could be retained from a hostile
            // or accidental response body; policy needs only a tiny JSON object.
            try (InputStream input = connection.getInputStream()) {
                // read resets the read timeout before each chunk and throws once the body passes
                // 16384 bytes.
                byte[] raw = budget.read(input, connection::setReadTimeout);
                JSONObject origin = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                // org.json's get throws for a missing key, so a partial object also ends as an
                // unavailable backend.
                policy = ReleasePolicy.fromFields(origin.get("schema"), origin.get("minimumVersionCode"),
                        origin.get("latestVersionCode"), origin.get("enabled"));
            }
            budget.check();
        } catch (Exception ignored) {
            // The policy endpoint is additive. Any failure counts as an unavailable backend.
            policy = null;
        } finally {
            // finish runs before the watchdog is cancelled. If the watchdog already fired, claim
            // fails here and its null result stands.
            finish(request, generation, presenter, activeActivity, appContext, policy, settlement);
            // cancel(false) does not interrupt a watchdog that is already running.
            if (watchdog != null) watchdog.cancel(false);
            if (connection != null) connection.disconnect();
        }
    }

    private static void finish(int request, long generation,
            WeakReference<UpdateCheck> presenter, WeakReference<Activity> activeActivity,
            Context appContext, ReleasePolicy policy, UpdateCheckState.Settlement settlement) {
        // The worker and the deadline path race with each other; exactly one
        // settlement may publish the result.
        if (!settlement.claim()) return;
        main.post(() -> {
            // State is settled before the presenter check, so the shared blocked flag is updated
            // even when the Activity is gone. A stale id returns false and changes nothing.
            if (!policyState.settle(request, policy, BuildConfig.VERSION_CODE)) return;
            if (policyState.blocked()) {
                // A blocking policy stops OverlayService through the application context, which
                // needs no live Activity.
                appContext.stopService(new Intent(appContext, OverlayService.class));
            }
            UpdateCheck owner = presenter.get();
            Activity activity = activeActivity.get();
            if (owner == null || activity == null
                    || !owner.valid(activity, generation, request)) return;
            // complete is taken and cleared before show, so it runs at most once, and only if the
            // request is still valid after show.
            Runnable next = owner.complete;
            owner.complete = null;
            owner.show(activity, generation, request, policy);
            // show does not wait for its dialog, so next runs while a notice may still be on
            // screen.
            if (next != null && owner.valid(activity, generation, request)) next.run();
        });
    }

    /** Shows the update notice, or a toast when the policy could not be read. */
    private void show(Activity activity, long generation, int request, ReleasePolicy policy) {
        if (!valid(activity, generation, request)) return;
        // A null policy covers every failure, timeout and rejected fetch. The user gets a toast,
        // and nothing is blocked.
        if (policy == null) {
            Toast.makeText(activity, T.t("Güncelleme kontrol edilemedi. Çevrimdışı devam edebilirsin."), Toast.LENGTH_LONG).show();
            return;
        }
        // The same installed version that settle receives, so the dialog and the shared blocked
        // flag agree.
        boolean forced = policy.blocks(BuildConfig.VERSION_CODE);
        // When the policy neither blocks nor offers a newer version, nothing is shown.
        if (!forced && !policy.updateAvailable(BuildConfig.VERSION_CODE)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(T.t(forced ? "Güncelleme gerekli" : "Yeni sürüm hazır"))
                .setMessage(T.t(policy.enabled
                        ? "GalvaRo TV uygulamasının güncel sürümünü yükle."
                        : "TV çevirisi geçici olarak kullanılamıyor. Güncelleme sayfasını kontrol et."))
                .setCancelable(!forced);
        if (!PLAY_STORE_URL.isEmpty())
            builder.setPositiveButton("Google Play", (dialog, button) ->
                    open(activity, generation, request, PLAY_STORE_URL));
        if (!DIRECT_DOWNLOAD_URL.isEmpty())
            builder.setNeutralButton(T.t("APK indir"), (dialog, button) ->
                    open(activity, generation, request, DIRECT_DOWNLOAD_URL));
        // For a forced update this button finishes the Activity. The dialog is then not
        // cancelable, so back cannot skip it.
        builder.setNegativeButton(T.t(forced ? "Kapat" : "Daha sonra"), (dialog, button) -> {
            if (forced && valid(activity, generation, request)) activity.finish();
        });
        AlertDialog modal = builder.create();
        dialog = modal;
        // Clears the field only if it still refers to this modal, so dismissing an older dialog
        // cannot erase a newer one.
        modal.setOnDismissListener(unused -> { if (dialog == modal) dialog = null; });
        modal.show();
    }

    private void open(Activity activity, long generation, int request, String link) {
        if (!valid(activity, generation, request)) return;
        Uri uri = Uri.parse(link);
        // Only https links are opened.
        if (!"https".equals(uri.getScheme())) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException | NullPointerException unavailable) {
            // When no handler can open it, the link text itself is shown as a toast.
            if (valid(activity, generation, request)) Toast.makeText(activity, link, Toast.LENGTH_LONG).show();
        }
    }
}
