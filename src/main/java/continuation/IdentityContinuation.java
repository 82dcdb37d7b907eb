/*
 * Suspend step bound to a continuation. Its validate passes the incoming result through
 * ResultChecks.throwOnFailure and then returns that same object.
 */
package continuation;

import coroutines.ContinuationWrapper;

import results.ResultChecks;

import suspending.RestrictedSuspendBase;

public final class IdentityContinuation extends RestrictedSuspendBase {
    public IdentityContinuation(ContinuationWrapper continuationWrapper) {
        super(continuationWrapper);
    }

    @Override
    public final Object validate(Object obj) {
        ResultChecks.throwOnFailure(obj);
        return obj;
    }
}
