/*
 * A flow that can be turned into another Flow for a given context, buffer capacity and overflow
 * policy.
 */
package app.flow;

import channels.BufferOverflow;

import coroutines.CoroutineContext;

import flowapi.Flow;

public interface ContextualFlow extends Flow {

    Flow flowWithContextAndBuffer(
        CoroutineContext context, int capacity, BufferOverflow overflow
    );
}
