/*
 * Runnable for help actions. Kind 0 opens the mobile app URL from resources with a view intent,
 * and any other kind restarts the overlay setup flow on the activity.
 */
package app.tvsetup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galvaro.tv.MainActivity;
import com.galvaro.tv.R;

public final class HelpLinkTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public HelpLinkTask(MainActivity owner, int kind) {
        this.kind = kind;
        activity = owner;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.mobile_app_url))));
            } catch (ActivityNotFoundException e) {
                // When no installed app can handle the link, a long toast is shown instead of
                // crashing.
                Toast.makeText(activity, R.string.browser_unavailable, Toast.LENGTH_LONG).show();
            }
        } else {
            activity.startOverlayFlow();
        }
    }
}
