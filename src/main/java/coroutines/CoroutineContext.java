/*
 * Keyed collection of context elements that can be looked up, folded over, reduced by key and
 * combined with another context.
 */
package coroutines;

import functions.BinaryFunction;

public interface CoroutineContext {
    CoroutineContext minusKey(ContextKey contextKey);

    Object fold(Object obj, BinaryFunction operation);

    ContextElement get(ContextKey contextKey);

    CoroutineContext plus(CoroutineContext coroutineContext);
}
