package org.jalrenor.mc.opentracing;

// Reuses an already active span; closing only restores the MDC, the span stays open.
class NotClosableScope extends Scope {
    /**
     * Owns no span, so close() only undoes the MDC change made by Scope.
     */
    NotClosableScope(TraceId traceId) {
        super(traceId);
    }
}
