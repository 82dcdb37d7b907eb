/*
 * Does one of two things, chosen by the constructor. Mode 0, used as the deadline action, finishes
 * the check with no policy. Mode 1 applies a policy, or null for offline, first to the shared
 * ConnectionState and then to the UI. A result from a stale generation is ignored. Otherwise the
 * overlay service is stopped when the policy blocks, a toast or update dialog appears if the same
 * activity is still current, and any pending action runs afterwards.
 */
package app.tvsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galvaro.tv.OverlayService;
import com.galvaro.tv.R;

import java.lang.ref.WeakReference;

import shared.UpdatePolicy;
import sync.CheckGuard;

public final class UpdateDialogTask implements Runnable {
  public final int mode;
  public final int generation;
  public final WeakReference<OverlayController> updaterRef;
  public final WeakReference<Activity> activityRef;
  public final Context context;
  public final long startedAt;
  public final Object payload;

  public UpdateDialogTask(int generation, UpdatePolicy policy, Context context, WeakReference<OverlayController> updaterRef, WeakReference<Activity> activityRef, long startedAt) {
    mode = 1;
    this.generation = generation;
    this.payload = policy;
    this.context = context;
    this.updaterRef = updaterRef;
    this.activityRef = activityRef;
    this.startedAt = startedAt;
  }

  public UpdateDialogTask(int generation, long startedAt, WeakReference<OverlayController> updaterRef, WeakReference<Activity> activityRef, Context context, CheckGuard rollback) {
    mode = 0;
    this.generation = generation;
    this.startedAt = startedAt;
    this.updaterRef = updaterRef;
    this.activityRef = activityRef;
    this.context = context;
    this.payload = rollback;
  }

  @Override
  public final void run() {
    if (mode == 0) {
      OverlayController.finishCheck(generation, startedAt, updaterRef, activityRef, context, null, (CheckGuard) payload);
      return;
    }
    final int generation = this.generation;
    final UpdatePolicy policy = (UpdatePolicy) payload;
    final var context = this.context;
    final var updaterRef = this.updaterRef;
    final var activityRef = this.activityRef;
    final long startedAt = this.startedAt;
    final ConnectionState connectionState = OverlayController.state;
    boolean cleanupPending = false;
    synchronized (connectionState) {
      // A result from an older generation returns here, before any state is touched.
      if (generation != connectionState.generation) return;
      connectionState.awaitingCheck = false;
      // Only a known policy can block: one that is disabled or has a minimum above 21. Null never
      // blocks, so a minimum of 22 blocks and 21 does not.
      connectionState.updateBlocked = policy != null
          && !(policy.enabled && 21 >= policy.minimumVersion);
    }
    synchronized (connectionState) {
      // awaitingCheck was just cleared, so this is true when the update is blocked, unless another
      // thread changed the state in between.
      cleanupPending = connectionState.awaitingCheck || connectionState.updateBlocked;
    }
    if (cleanupPending) {
      context.stopService(new Intent(context, OverlayService.class));
    }
    final var updater = updaterRef.get();
    final var activity = activityRef.get();
    if (updater != null && activity != null && updater.isCurrent(activity, startedAt, generation)) {
      // The pending action is taken and cleared before the dialog is built, so it runs once, at
      // the end, whether or not a dialog is shown.
      final var caption = updater.pendingAction;
      updater.pendingAction = null;
      if (updater.isCurrent(activity, startedAt, generation)) {
        if (policy == null) {
          Toast.makeText(activity, R.string.update_offline, Toast.LENGTH_LONG).show();
        } else if (!policy.enabled || 21 < policy.minimumVersion
            || 21 < policy.latestVersion) {
          // An update is required when the policy is disabled or the minimum is above 21; being
          // below latestVersion alone, as with minimum 20 and latest 23, gives an optional,
          // cancelable dialog.
          final boolean required = !policy.enabled
              || 21 < policy.minimumVersion;
          var builder = new AlertDialog.Builder(activity)
              .setTitle(required ? R.string.update_required : R.string.update_available)
              .setMessage(policy.enabled ? R.string.update_message : R.string.update_unavailable)
              .setCancelable(!required);
          builder.setNeutralButton(
              R.string.update_download_apk,
              new DownloadClickListener(updater, activity, startedAt, generation));
          final var dialog = builder.setNegativeButton(
              required ? R.string.update_close : R.string.update_later,
              new NegativeClickListener(updater, required, activity, startedAt, generation))
              .create();
          // The dialog is kept on the updater, and the dismiss listener receives this same
          // instance.
          updater.dialog = dialog;
          dialog.setOnDismissListener(new DismissListener(updater, dialog, 1));
          dialog.show();
        }
      }
      if (caption != null && updater.isCurrent(activity, startedAt, generation)) caption.run();
    }
  }
}
