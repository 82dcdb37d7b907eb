/*
 * Runs a suspending two-argument operation under a given coroutine context. The context's
 * thread-local state is installed for the call and restored afterwards.
 */
package app.flow;

import calls.SuspendCalls;

import continuation.SuspendResult;

import coroutines.ContinuationWrapper;
import coroutines.CoroutineContext;

import functions.Function2;

import runtime.ArityChecks;
import runtime.NullChecks;

import scopes.ThreadContexts;

import symbols.Symbol;

public abstract class FlowInternals {
    public static final Symbol NULL_SYMBOL = new Symbol(3, "NULL");

    public static final Object invokeWithContext(CoroutineContext context, Object value, Object oldState, Function2 operation, ContinuationWrapper completion) {

        // The state returned here must be passed to restoreThreadContext, and the finally block
        // restores it even when the operation throws.
        Object newState = ThreadContexts.updateThreadContext(context, oldState);

        Object result;

        try {
            // The wrapping continuation lets the operation see the given context, while resumption
            // still reaches completion.
            ContextualContinuation continuation = new ContextualContinuation(completion, context);
            if (operation == null) {
                result = SuspendCalls.invokeSuspending(operation, value, continuation);
            } else {
                ArityChecks.checkFunctionArity(2, operation);
                result = operation.invoke(value, continuation);
            }
        } finally {
            ThreadContexts.restoreThreadContext(context, newState);
        }

        // Only a suspended call still needs completion, so a null completion is checked in this
        // case alone.
        if (result == SuspendResult.COROUTINE_SUSPENDED) NullChecks.checkParameter(completion, "frame");

        return result;
    }

}
