/*
 * Deferred steps of the overlay setup, each checking a token against the activity's resume state
 * so that a run gone stale does nothing. Kind 0 checks whether the connection is idle and no
 * service instance exists. If the overlay permission is granted or was already asked for, it
 * schedules a kind 2 run 300 ms later. Kind 1 shows a retry dialog saying the permission screen
 * did not open. Other kinds start the receiver service if the token is still current.
 */
package app.tvsetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.galvaro.tv.MainActivity;
import com.galvaro.tv.OverlayService;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity owner;
    /**
     * Token compared with the activity's resume state. None of the kinds uses it as a time limit.
     */
    public final long deadline;

    public MainActivityTask(MainActivity activity, long time, int kind) {
        this.kind = kind;
        owner = activity;
        deadline = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity owner = this.owner;
                long deadline = this.deadline;
                if (!owner.resumeState.isCurrent(deadline) || owner.isFinishing() || owner.isDestroyed()) return;
                boolean active;
                // Both connection flags are read under the shared lock so they form one consistent
                // pair.
                synchronized (OverlayController.connection) {
                    active = OverlayController.connection.connected || OverlayController.connection.pending;
                }
                if (!active && OverlayService.instance == null) {
                    SharedPreferences preferences = owner.getSharedPreferences("bridge", Context.MODE_PRIVATE);
                    boolean already = preferences.getBoolean("overlayPermissionAttempted", false);
                    // The attempted flag alone also triggers the retry. Returning from the
                    // settings screen therefore retries even while canDrawOverlays still reports
                    // false. The flag is then cleared so the next round starts fresh.
                    if (Settings.canDrawOverlays(owner) || already) {
                        preferences.edit().remove("overlayPermissionAttempted").apply();
                        owner.pendingRetry = new MainActivityTask(owner, deadline, 2);
                        // Kept in pendingRetry so the activity can reach it, and kind 2 clears
                        // that field when it runs.
                        owner.handler.postDelayed(owner.pendingRetry, 300);
                    }
                }
                break;
            case 1:
                MainActivity permissions = this.owner;
                long attempt = this.deadline;
                // Clears its own reference first, so the field never points at a finished task
                // even when the early return below fires.
                permissions.retryTask = null;
                if (!permissions.canRunUiAction(attempt) || OverlayService.instance != null) return;
                // Stored in the activity's dialog field. The dismiss listener clears that field
                // only if it still refers to this dialog.
                permissions.dialog = new AlertDialog.Builder(permissions)
                        .setTitle("TV izni açılamadı")
                        .setMessage("TV ayarları gerekli izin ekranını açmadı. Ayarlar > Uygulamalar bölümünden GalvaRo için 'Diğer uygulamaların üzerinde gösterme' iznini açıp tekrar deneyin.")
                        .setPositiveButton("Tekrar dene", new OverlayDialogListener(permissions, attempt, 1))
                        .setNegativeButton("Kapat", null).create();
                permissions.dialog.setOnDismissListener(new DismissListener(permissions, permissions.dialog, 0));
                permissions.dialog.show();
                break;
            default:
                MainActivity retry = this.owner;
                long token = this.deadline;
                retry.pendingRetry = null;
                // Starts the service only if no newer resume has happened and no service instance
                // exists yet.
                if (retry.resumeState.isCurrent(token) && OverlayService.instance == null) {
                    retry.startReceiverService(false);
                }
        }
    }
}
