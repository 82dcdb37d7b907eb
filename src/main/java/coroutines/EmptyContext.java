/*
 * Singleton context with no elements. Lookups return null and removing a key returns the same
 * instance. Folding returns the initial value, and adding a context yields that context.
 * AbstractContextElement and ContextFolder compare against INSTANCE by identity to detect
 * emptiness.
 */
package coroutines;

import functions.BinaryFunction;

import java.io.Serializable;

import runtime.Checks;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override // coroutines.CoroutineContext
    public final CoroutineContext minusKey(ContextKey contextKey) {
        Checks.checkParam(contextKey, "key");
        return this;
    }

    @Override // coroutines.CoroutineContext
    public final Object fold(Object obj, BinaryFunction operation) {
        // There are no elements, so the operation is never called.
        return obj;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override // coroutines.CoroutineContext
    public final ContextElement get(ContextKey contextKey) {
        Checks.checkParam(contextKey, "key");
        return null;
    }

    @Override // coroutines.CoroutineContext
    public final CoroutineContext plus(CoroutineContext context) {
        Checks.checkParam(context, "context");
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
