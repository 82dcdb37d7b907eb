/*
 * Checks, during a fold over an emission's context, that its elements match the collector's
 * context and that the emitting job descends from the collector's job. invoke takes a running
 * count as the fold's accumulator and throws IllegalStateException when an emission comes from an
 * unrelated coroutine.
 */
package app.flow;

import coroutines.ContextElement;
import coroutines.ContextKey;

import functions.Function2;

import jobs.ChildHandle;
import jobs.Job;
import jobs.JobKey;
import jobs.JobSupport;

import scopes.ScopeCoroutine;

public final class ContextCheckFunction implements Function2 {
    public final SafeCollector safeCollector;

    public ContextCheckFunction(SafeCollector safeCollector) {
        this.safeCollector = safeCollector;
    }

    // Counts elements shared with the collector's context; an emitting job must descend from the collector's job.
    @Override
    public final Object invoke(Object previousIndex, Object element) {
        int index = (Integer) previousIndex;
        ContextElement contextElement = (ContextElement) element;
        ContextKey key = contextElement.getKey();
        ContextElement collectorElement = safeCollector.collectContext.get(key);
        if (key == JobKey.INSTANCE) {
            Job emissionParentJob = (Job) collectorElement;
            Job collectJob = (Job) contextElement;
            // Climbs parent handles only through ScopeCoroutine wrappers, and stops at the
            // collector's job, at a job of another kind, or at null when a handle is missing.
            while (true) {
                if (collectJob == null) {
                    break;
                }
                if (collectJob == emissionParentJob || !(collectJob instanceof ScopeCoroutine)) {
                    break;
                }
                ScopeCoroutine job = (ScopeCoroutine) collectJob;
                ChildHandle state = (ChildHandle) JobSupport.parentHandleUpdater.get(job);
                collectJob = state == null ? null : state.getParent();
            }

            if (collectJob != emissionParentJob) {
                throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + collectJob + ", expected child of " + emissionParentJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
            }

            // When the collector's context has no job, this step adds nothing, so the count covers
            // only the other matched elements.
            return emissionParentJob == null ? index : index + 1;
        } else {
            // A differing element sets the accumulator to Integer.MIN_VALUE, and later increments
            // leave it far below any element count.
            return contextElement != collectorElement ? Integer.MIN_VALUE : index + 1;
        }
    }
}
