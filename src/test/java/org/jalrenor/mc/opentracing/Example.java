/*
 * Runs the tracing wrapper end to end against a Jaeger tracer that samples every span and keeps
 * finished spans in memory. It opens a scope, continuing the trace from an uber-trace-id given as
 * the second argument or starting fresh otherwise. It then prints the trace id, the MDC entry and
 * the outgoing header value inside the scope, inside a nested scope, and after both scopes close.
 */
package org.jalrenor.mc.opentracing;

import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

import java.util.Collections;

import org.slf4j.MDC;

/**
 * Runs the library's jobs as a caller would: Example OPERATION [UBER_TRACE_ID].
 * Spans go to jaeger-core's InMemoryReporter in place of a Jaeger agent.
 */
public class Example {
    public static void main(String[] args) {
        String operation = args.length > 0 ? args[0] : "example";
        InMemoryReporter reporter = new InMemoryReporter();
        Tracer tracer = new Tracer(new JaegerTracer.Builder("example")
                .withSampler(new ConstSampler(true))
                .withReporter(reporter)
                .build());
        // With a second argument the scope continues the trace named by that header value;
        // otherwise a span is started only if none is already active.
        try (Scope scope = args.length > 1
                ? tracer.startSpanFromIncomingHttpRequest(operation,
                        Collections.singletonMap("uber-trace-id", args[1]))
                : tracer.startSpanIfNeeded(operation)) {
            System.out.println("scope trace id: " + scope.getTraceId().getImpl());
            System.out.println("MDC trace-id: " + MDC.get("trace-id"));
            System.out.println("uber-trace-id for an outgoing call: " + tracer.getUberTraceIdOfActiveSpan());
            // The tests show this call reuses the outer span, so the trace ids printed here and
            // above match.
            try (Scope nested = tracer.startSpanIfNeeded(operation + "-nested")) {
                System.out.println("nested scope trace id: " + nested.getTraceId().getImpl()
                        + ", uber-trace-id: " + tracer.getUberTraceIdOfActiveSpan());
            }
            // A reused span is not finished by the nested close, so this count is expected to be
            // 0.
            System.out.println("spans reported after the nested close: " + reporter.getSpans().size());
        }
        // Once the outer scope closes, the MDC entry is removed and there is no active span, so
        // both lines are expected to print null.
        System.out.println("MDC trace-id after close: " + MDC.get("trace-id"));
        System.out.println("uber-trace-id with no active span: " + tracer.getUberTraceIdOfActiveSpan());
        reporter.getSpans().forEach(span -> System.out.println("reported: " + span));
        // Closing the tracer also closes the reporter, as TracerTest checks.
        tracer.close();
    }
}
