/*
 * Handles dialog buttons in the overlay setup. Kind 0 requests notification permission, kind 1
 * retries the overlay permission request, and any other kind starts the compatibility probe. Every
 * kind except 0 first checks its stored token with canRunUiAction, so clicks on a dialog from an
 * older resume are ignored.
 */
package app.tvsetup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import analytics.Analytics;

import com.galvaro.tv.MainActivity;

public final class OverlayDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final long time;

    public OverlayDialogListener(MainActivity owner, long attempt, int kind) {
        this.kind = kind;
        activity = owner;
        time = attempt;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int value = kind;
        long token = time;
        MainActivity owner = activity;
        switch (value) {
            case 0:
                // Kind 0 passes the token on without checking it here.
                owner.requestNotificationPermission(token);
                break;
            case 1:
                if (owner.canRunUiAction(token)) owner.requestOverlayPermission(token);
                break;
            default:
                if (owner.canRunUiAction(token)) {
                    Analytics.track("overlay_setup_started", "standard");
                    // Switches from the dialog's token to the activity's current resume token and
                    // checks it again. That token is the one the permission wait below is tied to.
                    long resumeToken = owner.resumeState.startedAt;
                    if (!owner.canRunUiAction(resumeToken)) break;
                    owner.cancelPendingTasks();
                    owner.actionButton.setEnabled(false);
                    owner.statusText.setText("TV uyumluluğu kontrol ediliyor");
                    // Records the probe request in the same "bridge" preferences the other setup
                    // steps use, before the service is started.
                    owner.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit()
                            .putBoolean("overlayProbeRequested", true).apply();
                    owner.startReceiverService(true);
                    // The wait is measured from this click's elapsed realtime. ResetTask later
                    // calls the same method again with these two values.
                    owner.awaitOverlayPermission(resumeToken, SystemClock.elapsedRealtime());
                }
        }
    }
}
