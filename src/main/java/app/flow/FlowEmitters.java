/*
 * Holds emit as a Function3, which is checked at class load to take three arguments before it is
 * published.
 */
package app.flow;

import functions.Function3;

import runtime.ArityChecks;

public abstract class FlowEmitters {
    public static final Function3 emitFunction;

    static {
        final EmitFunctionRef emitRef = EmitFunctionRef.emitReference;
        ArityChecks.checkFunctionArity(3, emitRef);
        emitFunction = emitRef;
    }
}
