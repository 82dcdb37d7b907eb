/*
 * Each context operation forwards to the wrapped context, so the failure can be reached only
 * through the cause field and never through get or fold.
 */
package app.flow;

import coroutines.ContextElement;
import coroutines.ContextKey;
import coroutines.CoroutineContext;

import functions.Function2;

/**
 * Context that delegates everything to the wrapped context and carries a failure.
 */
public final class FailedContext implements CoroutineContext {
    public final Throwable cause;
    public final CoroutineContext context;

    public FailedContext(CoroutineContext context, Throwable cause) {
        this.context = context;
        this.cause = cause;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return context.minusKey(key);
    }


    @Override
    public Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public ContextElement get(ContextKey key) {
        return context.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Like minusKey, this returns the wrapped context's result, so combining or trimming drops
        // this wrapper and its cause.
        return this.context.plus(context);
    }
}
