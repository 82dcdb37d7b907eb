/*
 * Fetches the update policy JSON over HTTPS and always hands the outcome to
 * OverlayController.finishCheck: a parsed policy on success, null on any failure. A deadline task
 * is scheduled first; it shares the same CheckGuard, and its UpdateDialogTask also calls
 * finishCheck with null. Both paths can therefore end the check, whether or not the fetch is still
 * blocked.
 */
package app.tvsetup;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import scheduling.DeadlineTask;
import shared.UpdatePolicy;
import sync.CheckGuard;

public final class UpdateCheckTask implements Runnable {
  public final int generation;
  public final long startedAt;
  public final WeakReference<OverlayController> updaterRef;
  public final WeakReference<Activity> activityRef;
  public final Context context;

  public UpdateCheckTask(int generation, long startedAt, WeakReference<OverlayController> updaterRef, WeakReference<Activity> activityRef, Context context) {
    this.generation = generation;
    this.startedAt = startedAt;
    this.updaterRef = updaterRef;
    this.activityRef = activityRef;
    this.context = context;
  }

  @Override
  public final void run() {
    final int generation = this.generation;
    final long startedAt = this.startedAt;
    final var updaterRef = this.updaterRef;
    final var activityRef = this.activityRef;
    final var context = this.context;
    final CheckGuard rollback = new CheckGuard();
    final DeadlineReader reader = new DeadlineReader();
    UpdatePolicy parsedPolicy = null;
    Future<?> deadline = null;
    HttpURLConnection connection = null;
    try {
      final URL url = new URL("https://app.example/tv-release.json");
      if (!"https".equals(url.getProtocol())) throw new IllegalArgumentException("HTTPS required");
      connection = (HttpURLConnection) url.openConnection();
      final UpdateScheduler scheduler = OverlayController.scheduler;
      // The deadline fires when the reader's remaining budget runs out; it is scheduled before any
      // network call, so a hanging connect is covered too.
      deadline = scheduler.executor.schedule(
              new DeadlineTask(scheduler,
                  new UpdateDialogTask(generation, startedAt, updaterRef, activityRef, context, rollback),
                  new androidx.activity.j_2(6, connection),
                  1),
              reader.remainingMillis(),
              TimeUnit.MILLISECONDS);
      // Each timeout is capped at 3.5 s and at what is left of the budget.
      connection.setConnectTimeout(Math.min(3_500, reader.remainingMillis()));
      connection.setReadTimeout(Math.min(3_500, reader.remainingMillis()));
      // Redirects are not followed, so a 3xx answer fails the 200 check and is treated as offline.
      connection.setInstanceFollowRedirects(false);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("Unavailable");
      }
      reader.remainingMillis();
      try (var stream = connection.getInputStream()) {
        final byte[] bytes = reader.readWithProgress(stream, new ReadTimeoutSetter(connection));
        final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // json.get throws on any missing key, which makes the check offline; schema must convert
        // to 1, and enabled must be a real boolean.
        Object schema = json.get("schema"), minimumVersion = json.get("minimumVersionCode");
        Object latestVersion = json.get("latestVersionCode");
        Object enabled = json.get("enabled");
        if (UpdatePolicy.toInt(schema) != 1 || !(enabled instanceof Boolean)) {
          throw new IllegalArgumentException("Invalid policy schema");
        }
        parsedPolicy = new UpdatePolicy(
            UpdatePolicy.toInt(minimumVersion),
            UpdatePolicy.toInt(latestVersion),
            (Boolean) enabled);
      }
      reader.remainingMillis();
    } catch (Exception failed) {
      // Any failure reports the check as offline.
      parsedPolicy = null;
    } finally {
      // finishCheck runs before the deadline is cancelled, with the same rollback guard as the
      // deadline task; cancel(false) does not interrupt a deadline that is already running.
      OverlayController.finishCheck(generation, startedAt, updaterRef, activityRef, context, parsedPolicy, rollback);
      if (deadline != null) deadline.cancel(false);
      if (connection != null) connection.disconnect();
    }
  }
}
