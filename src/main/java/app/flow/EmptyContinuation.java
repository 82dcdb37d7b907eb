/*
 * Singleton continuation with an empty context whose resumeWith discards the result, for use where
 * a completion is required but nothing waits on it.
 */
package app.flow;

import coroutines.ContinuationWrapper;
import coroutines.CoroutineContext;
import coroutines.EmptyContext;

public final class EmptyContinuation implements ContinuationWrapper {

    public static final EmptyContinuation instance = new EmptyContinuation();

    @Override
    public CoroutineContext getContext() {
        return EmptyContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
    }
}
