/*
 * Opens the download page in a browser when the update dialog's download button is pressed, but
 * only while the owner still reports the same activity, start time and generation as when the
 * dialog was built.
 */
package app.tvsetup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
  public final OverlayController owner;
  public final Activity activity;
  public final long startedAt;
  public final int generation;

  public DownloadClickListener(OverlayController owner, Activity activity, long startedAt, int generation) {
    this.owner = owner;
    this.activity = activity;
    this.startedAt = startedAt;
    this.generation = generation;
  }

  @Override public final void onClick(DialogInterface ignored, int which) {
    if (!owner.isCurrent(activity, startedAt, generation)) return;
    final Uri download = Uri.parse("https://app.example/#download");
    if ("https".equals(download.getScheme())) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, download));
      } catch (ActivityNotFoundException cannotOpen) {
        // Checked again before the fallback toast, which shows the address as text when no app can
        // open it.
        if (owner.isCurrent(activity, startedAt, generation)) {
          Toast.makeText(activity, "https://app.example/#download", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
}
