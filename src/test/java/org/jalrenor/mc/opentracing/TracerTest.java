/*
 * Checks the tracing wrapper against a real Jaeger tracer with a constant-true sampler, whose
 * in-memory reporter records each span as it finishes. Tests can therefore read back trace ids,
 * parent ids and operation names after a scope closes. Each test instance builds its own reporter
 * and tracer, and the reporter's close is overridden to set a flag so that the tracer's close can
 * be observed. MDC is cleared after every test because scopes and TraceId write to the current
 * thread's MDC.
 */
package org.jalrenor.mc.opentracing;

import io.jaegertracing.internal.JaegerSpanContext;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.InMemoryReporter;
import io.jaegertracing.internal.samplers.ConstSampler;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TracerTest {
    /**
     * Set only by the overridden reporter close; read by closeClosesReporter.
     */
    private final AtomicBoolean reporterClosed = new AtomicBoolean();
    private final InMemoryReporter reporter = new InMemoryReporter() {
        @Override
        public void close() {
            reporterClosed.set(true);
        }
    };
    private final Tracer tracer = new Tracer(new JaegerTracer.Builder("test")
            .withSampler(new ConstSampler(true))
            .withReporter(reporter)
            .build());

    @AfterEach
    void cleanUp() {
        MDC.clear();
    }

    /**
     * Spans are reported in the order they finish, so inner spans get lower indexes than the spans
     * enclosing them.
     */
    private JaegerSpanContext reported(int index) {
        return reporter.getSpans().get(index).context();
    }

    @Test
    void startSpanIfNeededKeepsSpanAndMdcUntilClose() {
        String traceId;
        try (Scope scope = tracer.startSpanIfNeeded("op")) {
            traceId = scope.getTraceId().getImpl();
            assertEquals(traceId, MDC.get("trace-id"));
            // Nothing is reported while the scope is open; the span finishes on close.
            assertTrue(reporter.getSpans().isEmpty());
        }
        assertNull(MDC.get("trace-id"));
        assertEquals(1, reporter.getSpans().size());
        assertEquals(traceId, reported(0).toTraceId());
    }

    @Test
    void nestedStartSpanIfNeededReusesActiveSpan() {
        try (Scope outer = tracer.startSpanIfNeeded("outer")) {
            try (Scope inner = tracer.startSpanIfNeeded("inner")) {
                // Equal trace ids show the inner call reused the outer span rather than opening a
                // child.
                assertEquals(outer.getTraceId(), inner.getTraceId());
            }
            // Closing the reusing scope neither finishes the span nor removes the outer MDC entry.
            assertTrue(reporter.getSpans().isEmpty());
            assertEquals(outer.getTraceId().getImpl(), MDC.get("trace-id"));
        }
        assertEquals(1, reporter.getSpans().size());
        assertEquals("outer", reporter.getSpans().get(0).getOperationName());
    }

    @Test
    void incomingRequestContinuesTraceOfHeader() {
        try (Scope scope = tracer.startSpanFromIncomingHttpRequest("op",
                Collections.singletonMap("uber-trace-id", "abc:def:0:1"))) {
            assertEquals("abc", scope.getTraceId().getImpl());
        }
        assertEquals("abc", reported(0).toTraceId());
        // 0xdef is 3567, the span id carried in the header.
        assertEquals(0xdef, reported(0).getParentId());
    }

    @Test
    void incomingRequestWithoutContextStartsRootSpanAndActiveSpanDoesNotStopNewOne() {
        // With no header to extract, a root span is started.
        try (Scope scope = tracer.startSpanFromIncomingHttpRequest("root", Collections.emptyMap())) {
            // Unlike startSpanIfNeeded, this starts a new span even while root is active.
            try (Scope second = tracer.startSpanFromIncomingHttpRequest("second",
                    Collections.singletonMap("uber-trace-id", "abc:def:0:1"))) {
                assertEquals("abc", second.getTraceId().getImpl());
            }
            // Only the second span has finished so far, so it sits at index 0.
            assertEquals(1, reporter.getSpans().size());
        }
        // Root finishes last, at index 1, and has parent id 0 because no context was extracted.
        assertEquals(0, reported(1).getParentId());
    }

    @Test
    void uberTraceIdOfActiveSpan() {
        // With no active span there is no header value to return.
        assertNull(tracer.getUberTraceIdOfActiveSpan());
        String uberTraceId;
        try (Scope scope = tracer.startSpanIfNeeded("op")) {
            uberTraceId = tracer.getUberTraceIdOfActiveSpan();
        }
        JaegerSpanContext context = reported(0);
        // For example, trace "abc" and span "def" give "abc:def:0:1": parent 0 and flags 1 for a
        // sampled span.
        assertEquals(context.toTraceId() + ":" + context.toSpanId() + ":0:1", uberTraceId);
    }

    @Test
    void uberTraceIdInMdcTakesPrecedence() {
        try (Scope scope = tracer.startSpanIfNeeded("op")) {
            assertEquals(tracer.getUberTraceIdOfActiveSpan(), tracer.getUberTraceIdOfActiveSpanOrMDC());
            // An uber-trace-id already in MDC wins over the active span's value.
            MDC.put("uber-trace-id", "1:2:0:1");
            assertEquals("1:2:0:1", tracer.getUberTraceIdOfActiveSpanOrMDC());
        }
    }

    @Test
    void installInMdcLeavesEntryToOuterCloseAndRestoresItAfterDifferentId() {
        try (TraceId.ClosableMdc outer = new TraceId("a").installInMdc()) {
            // Closing a second install of the same id leaves the entry that outer owns in place.
            new TraceId("a").installInMdc().close();
            assertEquals("a", MDC.get("trace-id"));
            try (TraceId.ClosableMdc other = new TraceId("b").installInMdc()) {
                assertEquals("b", MDC.get("trace-id"));
            }
            // Closing the install of a different id restores the earlier value rather than
            // clearing the entry.
            assertEquals("a", MDC.get("trace-id"));
        }
    }

    @Test
    void closeClosesReporter() {
        tracer.close();
        assertTrue(reporterClosed.get());
    }
}
