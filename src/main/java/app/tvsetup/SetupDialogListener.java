/*
 * Handles clicks in the help menu and in the dialogs it opens, with each dialog button carrying a
 * new listener of another kind. Kind 0 dispatches the four menu items by index. Kind 2 asks for
 * confirmation of a pairing reset, whose confirm button is kind 4. Kind 3 stops the service, and
 * kinds 1, 5 and the rest act on HDMI.
 */
package app.tvsetup;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.galvaro.tv.HelpActivity;
import com.galvaro.tv.MainActivity;
import com.galvaro.tv.OverlayService;

public final class SetupDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity owner;
    public final int kind;

    public SetupDialogListener(MainActivity activity, int kind) {
        owner = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Item 3 tries the app's notification settings screen first. It falls back to the
                // app details screen, then to a toast when neither screen exists.
                if (which == 3) {
                    try {
                        owner.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, owner.getPackageName()));
                    } catch (ActivityNotFoundException ignored) {
                        try {
                            owner.startActivity(new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", owner.getPackageName(), null)));
                        } catch (ActivityNotFoundException nested) {
                            Toast.makeText(owner, "Bildirimleri TV uygulamasının sistem ayarlarından açabilirsiniz", Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (which == 0) {
                    owner.startActivity(new Intent(owner, HelpActivity.class));
                } else if (which == 2) {
                    // Shows the address from OverlayService.localAddress with port 8765, plus
                    // buttons that reset pairing (kind 2) or stop the service (kind 3).
                    new AlertDialog.Builder(owner).setTitle("Bağlantı")
                            .setMessage(OverlayService.localAddress() + ":8765")
                            .setPositiveButton("Eşleşmeyi sıfırla", new SetupDialogListener(owner, 2))
                            .setNeutralButton("Durdur", new SetupDialogListener(owner, 3))
                            .setNegativeButton("Kapat", null)
                            .show();
                } else if (which == 1) {
                    owner.showHdmiTestDialog();
                }
                break;
            case 1:
                // Saves pendingHdmi in the shared bridge preferences. It then pauses the service
                // until 180000 ms of elapsed realtime from now, three minutes, and sends the task
                // to the background.
                owner.getSharedPreferences("bridge", Context.MODE_PRIVATE).edit()
                        .putBoolean("pendingHdmi", true).apply();
                OverlayService.instance.pauseUntil = SystemClock.elapsedRealtime() + 180_000;
                owner.moveTaskToBack(true);
                break;
            case 2:
                // A second confirmation before the reset, where only the positive button leads to
                // kind 4.
                new AlertDialog.Builder(owner).setTitle("Telefon bağlantısı silinsin mi?")
                        .setPositiveButton("Sıfırla", new SetupDialogListener(owner, 4))
                        .setNegativeButton("Vazgeç", null).show();
                break;
            case 3:
                // Refreshes the UI right after asking the system to stop the service.
                owner.stopService(new Intent(owner, OverlayService.class));
                owner.updateUi();
                break;
            case 4:
                // A running service is suspended while holding its lock. Without a running
                // instance, the overlay setup flow starts instead.
                if (OverlayService.instance != null) {
                    OverlayService service = OverlayService.instance;
                    synchronized (service) {
                        service.setSuspended(true);
                    }
                } else {
                    owner.startOverlayFlow();
                }
                break;
            // Kind 5 turns HDMI on, and any kind not handled above turns it off.
            case 5:
                owner.setHdmiEnabled(true);
                break;
            default:
                owner.setHdmiEnabled(false);
        }
    }
}
