/*
 * Exposes FlowCollector.emit as a three-argument function object through one shared instance.
 */
package app.flow;

import coroutines.ContinuationWrapper;

import flowapi.FlowCollector;

import functions.Function3;

import runtime.FunctionReference;

/**
 * Function reference to {@link FlowCollector}'s emit.
 */
public final class EmitFunctionRef extends FunctionReference implements Function3 {
    /**
     * Arity 3 counts the collector receiver, the value and the continuation; the signature string
     * is emit's JVM method descriptor.
     */
    public static final EmitFunctionRef emitReference =
            new EmitFunctionRef(
                    3,
                    FlowCollector.class,
                    "emit",
                    "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                    0);

    @Override
    public Object invoke(Object collector, Object value, Object continuation) {
        // The receiver comes first, so callers pass the collector, then the value, then the
        // continuation; arguments of the wrong type fail with ClassCastException.
        return ((FlowCollector) collector).emit(value, (ContinuationWrapper) continuation);
    }

    public EmitFunctionRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
