/*
 * A cancellation that stops a flow once no more elements are needed, tagged with the collector
 * that asked for the stop.
 */
package app.flow;

import flowapi.FlowCollector;

import java.util.concurrent.CancellationException;

public final class FlowAbortException extends CancellationException {

    public transient final Object collector;

    public FlowAbortException(FlowCollector collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    @Override
    public Throwable fillInStackTrace() {
        // Skipping stack capture keeps each throw cheap, and the trace is always empty.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
