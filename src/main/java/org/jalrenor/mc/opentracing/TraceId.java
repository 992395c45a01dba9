package org.jalrenor.mc.opentracing;

import java.io.Closeable;
import java.util.Objects;

import lombok.Value;

import org.slf4j.MDC;

@Value
public class TraceId {
    String impl;

    public static class ClosableMdc implements Closeable {
        static final String TRACE_ID = "trace-id";
        private boolean cleanOnClose = false;
        private final String previous = MDC.get(TRACE_ID);

        // Only restores the MDC entry on close if this instance was the one that set it.
        private ClosableMdc(TraceId traceId) {
            // If the MDC already holds this id, nothing is set and close does nothing, so nested
            // scopes keep the entry until the outer one closes.
            if (!Objects.equals(MDC.get(TRACE_ID), traceId.impl)) {
                // A different id is overwritten, and close then puts it back (or removes the entry).
                MDC.put(TRACE_ID, traceId.impl);
                cleanOnClose = true;
            }
        }

        @Override
        public void close() {
            if (cleanOnClose) {
                if (previous != null) {
                    MDC.put(TRACE_ID, previous);
                } else {
                    MDC.remove(TRACE_ID);
                }
            }
        }
    }

    public ClosableMdc installInMdc() {
        return new ClosableMdc(this);
    }
}
