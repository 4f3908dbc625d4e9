package kd.bos.trace.tracer;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.trace.core.MemSpan;

/**
 * Stand-in for the host's kd.bos.trace.tracer.TracerImpl: the spans each thread has open, with
 * the time (epoch milliseconds) each began.
 */
public class TracerImpl {
    private static final Map<Thread, Map<MemSpan, Long>> INSTRUMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Opens the span on the current thread.
     */
    public static MemSpan start(MemSpan span) {
        INSTRUMENTS.computeIfAbsent(Thread.currentThread(), thread -> new ConcurrentHashMap<>()).put(span, System.currentTimeMillis());
        return span;
    }

    /**
     * Closes a span the current thread opened.
     */
    public static void finish(MemSpan span) {
        Map<MemSpan, Long> spans = INSTRUMENTS.get(Thread.currentThread());
        if (spans != null) {
            spans.remove(span);
        }
    }

    /**
     * The open spans of the thread, or null when it never opened one.
     */
    public static Map<MemSpan, Long> getInstrumentMap(Thread thread) {
        return INSTRUMENTS.get(thread);
    }
}
