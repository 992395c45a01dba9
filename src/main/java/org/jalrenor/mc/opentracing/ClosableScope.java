/*
 * Binds a Jaeger scope to a trace id, and on close it closes the Jaeger scope before the base
 * class restores the MDC entry.
 */
package org.jalrenor.mc.opentracing;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class ClosableScope extends Scope {
    @Nonnull
    private io.opentracing.Scope jaegerScope;

    ClosableScope(@Nonnull io.opentracing.Scope jaegerScope, @Nonnull TraceId traceId) {
        super(traceId);
        this.jaegerScope = jaegerScope;
    }

    @Override
    public void close() {
        jaegerScope.close();
        super.close();
    }
}
