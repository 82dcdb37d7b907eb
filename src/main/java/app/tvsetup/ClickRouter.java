/*
 * Routes a button click by kind. Kinds 0 and 1 run the payload as a Runnable, and any other kind
 * treats the payload as the activity and opens a four-item help menu.
 */
package app.tvsetup;

import android.app.AlertDialog;
import android.view.View;

import com.galvaro.tv.MainActivity;

public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    public final Object payload;

    public ClickRouter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((Runnable) payload).run();
                break;
            case 1:
                ((Runnable) payload).run();
                break;
            default:
                // A payload of the wrong type for its kind fails with ClassCastException at click
                // time. The menu items map by index to SetupDialogListener kind 0.
                MainActivity owner = (MainActivity) payload;
                new AlertDialog.Builder(owner).setTitle("Yardım").setItems(
                        new String[]{"Kurulum ve SSS", "HDMI testi", "Bağlantı", "Bildirim ayarları"},
                        new SetupDialogListener(owner, 0)
                ).show();
        }
    }
}
