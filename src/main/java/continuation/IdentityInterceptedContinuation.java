/*
 * Suspend step built from a continuation and a coroutine context, both handed to SuspendBase. Its
 * validate passes the result through ResultChecks.throwOnFailure and returns that same object.
 */
package continuation;

import coroutines.ContinuationWrapper;
import coroutines.CoroutineContext;

import results.ResultChecks;

import suspending.SuspendBase;

public final class IdentityInterceptedContinuation extends SuspendBase {
    public IdentityInterceptedContinuation(ContinuationWrapper continuationWrapper, CoroutineContext coroutineContext) {
        super(continuationWrapper, coroutineContext);
    }

    @Override
    public final Object validate(Object obj) {
        ResultChecks.throwOnFailure(obj);
        return obj;
    }
}
