/*
 * Clears the owner's dialog field when a dialog closes, but only if that field still points at the
 * dialog this listener was made for. A newer dialog stored since then is left alone. Kind 0
 * expects a MainActivity owner, and any other kind expects an OverlayController.
 */
package app.tvsetup;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvaro.tv.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;
    public final AlertDialog expected;

    public DismissListener(Object controller, AlertDialog dialog, int kind) {
        this.kind = kind;
        owner = controller;
        expected = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) owner;
                if (activity.dialog == expected) activity.dialog = null;
                break;
            default:
                OverlayController controller = (OverlayController) owner;
                if (controller.dialog == expected) controller.dialog = null;
        }
    }
}
