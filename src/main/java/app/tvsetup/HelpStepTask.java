/*
 * Drives the help walkthrough by kind: begin, advance one step, skip to completion, restart from
 * the first step, or close the activity.
 */
package app.tvsetup;

import com.galvaro.tv.HelpActivity;

public final class HelpStepTask implements Runnable {
    public final int kind;
    public final HelpActivity owner;

    public HelpStepTask(HelpActivity activity, int kind) {
        this.kind = kind;
        owner = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                HelpActivity.begin(owner);
                break;
            case 1:
                // Steps run from index 0 to 2, and advancing past index 2 shows completion instead
                // of another step.
                if (owner.stepIndex < 2) {
                    owner.stepIndex += 1;
                    owner.showStep();
                } else {
                    owner.showCompletion();
                }
                break;
            case 2:
                owner.showCompletion();
                break;
            case 3:
                // Flags that the walkthrough was restarted, then shows the first step again.
                owner.restarted = true;
                owner.stepIndex = 0;
                owner.showStep();
                break;
            default:
                owner.finish();
        }
    }
}
