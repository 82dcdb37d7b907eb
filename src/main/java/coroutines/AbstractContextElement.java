/*
 * Base for a context element that acts as a one-entry context of its own. fold applies the
 * operation once to this element, while get and minusKey go to Analytics helpers with this element
 * and the key. plus merges another context onto this one.
 */
package coroutines;

import functions.BinaryFunction;

import helpers.Analytics;

import runtime.Checks;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey contextKey) {
        this.key = contextKey;
    }

    @Override // coroutines.CoroutineContext
    public CoroutineContext minusKey(ContextKey contextKey) {
        return Analytics.minusKeyOf(this, contextKey);
    }

    @Override // coroutines.ContextElement
    public final ContextKey getKey() {
        return this.key;
    }

    @Override // coroutines.CoroutineContext
    public final Object fold(Object obj, BinaryFunction operation) {
        return operation.invoke(obj, this);
    }

    @Override // coroutines.CoroutineContext
    public ContextElement get(ContextKey contextKey) {
        return Analytics.getElement(this, contextKey);
    }

    @Override // coroutines.CoroutineContext
    public final CoroutineContext plus(CoroutineContext context) {
        Checks.checkParam(context, "context");
        // Adding the empty context changes nothing, so this element comes back without any
        // folding.
        if (context == EmptyContext.INSTANCE) {
            return this;
        }
        // Folds the other context's elements onto this element, which starts as the accumulator;
        // MERGE_FOLDER lets each added element replace one with the same key.
        return (CoroutineContext) context.fold(this, ContextFolder.MERGE_FOLDER);
    }
}
