/*
 * Base for the scopes handed out by the tracer: construction writes the trace id into the MDC, and
 * close reverts that change; subclasses release their own resources before calling super.
 */
package org.jalrenor.mc.opentracing;

import java.io.Closeable;

import javax.annotation.Nonnull;

import lombok.Getter;

public abstract class Scope implements Closeable {
    @Nonnull
    @Getter
    private final TraceId traceId;
    private final TraceId.ClosableMdc closableMdc;

    Scope(@Nonnull TraceId traceId) {
        this.traceId = traceId;
        this.closableMdc = traceId.installInMdc();
    }

    @Override
    public void close() {
        this.closableMdc.close();
    }
}
