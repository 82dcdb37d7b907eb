/*
 * A collector that forwards each emitted value into a producer's send channel, so that a flow can
 * feed a channel.
 */
package app.flow;

import channels.ProducerScope;
import channels.SendChannel;

import continuation.SuspendResult;

import core.Unit;

import coroutines.ContinuationWrapper;

import flowapi.FlowCollector;

public final class FlowAdapter implements FlowCollector {
    public final SendChannel flow;

    public FlowAdapter(ProducerScope flow) {
        this.flow = flow;
    }

    @Override
    public Object emit(Object value, ContinuationWrapper completion) {
        Object result = this.flow.send(completion, value);
        // The suspension marker is passed back so the caller suspends as well; any other result
        // from send is replaced by Unit.
        return result == SuspendResult.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
