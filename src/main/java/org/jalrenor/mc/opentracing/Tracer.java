/*
 * Wraps a Jaeger tracer so that callers get back a Scope whose close ends the span it started and
 * restores the MDC trace id. Spans come either from an optional reuse of the active span or from a
 * parent context read from HTTP headers. Further helpers expose the active span's uber-trace-id
 * string.
 */
package org.jalrenor.mc.opentracing;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.propagation.TextMapCodec;
import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import java.io.Closeable;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;

@Slf4j
@AllArgsConstructor
public class Tracer implements Closeable {

    private final JaegerTracer jaegerTracer;

    /**
     * An active span is reused through a NotClosableScope, so closing it leaves the outer span
     * open; otherwise startActive(true) makes closing the scope also finish the new span.
     */
    public Scope startSpanIfNeeded(String operation) {
        if (hasActiveSpan()) {
            log.trace("Reusing span {} for {}", jaegerTracer.activeSpan(), operation);
            return new NotClosableScope(getCurrentSpanTraceId());
        }
        // Arguments run left to right, so the trace id is read after the new span is active.
        Scope scope = new ClosableScope(jaegerTracer.buildSpan(operation).startActive(true),
                getCurrentSpanTraceId());
        log.trace("Start span {}", jaegerTracer.activeSpan());
        return scope;
    }

    /**
     * Unlike startSpanIfNeeded, this always starts a new span, even when one is already active.
     */
    public Scope startSpanFromIncomingHttpRequest(String operation, Map<String, String> requestHeaders) {
        if (hasActiveSpan()) {
            log.warn("There is already an active OpenTracing span: {}", jaegerTracer.activeSpan());
        }
        SpanContext parentSpan = extractSpanContextFromRequest(requestHeaders);
        // A null context means the headers carried no usable trace data, so a root span is started
        // instead.
        if (parentSpan == null) {
            log.debug("Could not find OpenTracing ID in HTTP request {}", operation);
            Scope scope = new ClosableScope(jaegerTracer.buildSpan(operation).startActive(true),
                    getCurrentSpanTraceId());
            log.trace("Start span {}", jaegerTracer.activeSpan());
            return scope;
        }
        log.trace("Found span context in HTTP request {} headers: {}", operation, parentSpan);
        Scope scope = new ClosableScope(jaegerTracer.buildSpan(operation).asChildOf(parentSpan).startActive(true),
                getCurrentSpanTraceId());
        log.trace("Start span {} from parent {}", jaegerTracer.activeSpan(), parentSpan);
        return scope;
    }

    @Nullable
    private SpanContext extractSpanContextFromRequest(Map<String, String> requestHeaders) {
        return jaegerTracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(requestHeaders));
    }

    /**
     * Requires an active span, because activeSpan() is dereferenced without a null check.
     */
    private TraceId getCurrentSpanTraceId() {
        return new TraceId(jaegerTracer.activeSpan().context().toTraceId());
    }

    @Nullable
    public String getUberTraceIdOfActiveSpan() {
        if (jaegerTracer.activeSpan() == null) {
            log.debug("Uber-Trace-Id HTTP header is required but there is no active span");
            return null;
        }
        // The cast holds because every span comes from the JaegerTracer, and the result uses the
        // uber-trace-id header format.
        return TextMapCodec.contextAsString((JaegerSpanContext) jaegerTracer.activeSpan().context());
    }

    @Nullable
    public String getUberTraceIdOfActiveSpanOrMDC() {
        // A value already in the MDC wins over the active span.
        if (MDC.get("uber-trace-id") != null) {
            return MDC.get("uber-trace-id");
        }

        return getUberTraceIdOfActiveSpan();
    }

    @Override
    public void close() {
        jaegerTracer.close();
    }

    private boolean hasActiveSpan() {
        return jaegerTracer.activeSpan() != null;
    }
}
