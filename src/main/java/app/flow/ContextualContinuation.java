/*
 * Wraps a continuation so that it reports a substituted coroutine context while resumption still
 * goes to the wrapped continuation. getCallerFrame exposes the delegate as the caller frame only
 * when the delegate is itself a StackFrame; otherwise it returns null, which ends the frame chain.
 */
package app.flow;

import coroutines.ContinuationWrapper;
import coroutines.CoroutineContext;

import frames.StackFrame;

public final class ContextualContinuation implements ContinuationWrapper, StackFrame {
    public final ContinuationWrapper delegate;
    public final CoroutineContext context;

    public ContextualContinuation(ContinuationWrapper delegate, CoroutineContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    @Override
    public void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }

    @Override
    public StackFrame getCallerFrame() {
        ContinuationWrapper delegate = this.delegate;
        return delegate instanceof StackFrame ? (StackFrame) delegate : null;
    }
}
