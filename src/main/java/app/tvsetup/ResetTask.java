/*
 * Scheduled poll step. It clears the activity's permissionPoll reference and calls
 * awaitOverlayPermission again with the same start token and attempt id, which continues the wait.
 */
package app.tvsetup;

import com.galvaro.tv.MainActivity;

public final class ResetTask implements Runnable {
    public final MainActivity owner;
    public final long attemptId;
    public final long startedAt;

    public ResetTask(MainActivity owner, long startedAt, long attemptId) {
        this.owner = owner;
        this.startedAt = startedAt;
        this.attemptId = attemptId;
    }

    @Override
    public final void run() {
        owner.permissionPoll = null;
        owner.awaitOverlayPermission(startedAt, attemptId);
    }
}
