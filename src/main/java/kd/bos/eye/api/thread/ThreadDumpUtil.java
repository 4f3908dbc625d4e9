/*
 * Holds a single thread-dump rule about request contexts.
 */
package kd.bos.eye.api.thread;

import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

/**
 * Rules of the thread dump.
 */
public class ThreadDumpUtil {

    /**
     * Whether the request of this context can be stopped from the thread views: the host stops a
     * request (and its SQL) by its trace id, so the context must carry one.
     */
    public static boolean isSupportTerminationSql(RequestContext requestContext) {
        // A null context, or a trace id that is null or empty, yields false.
        return requestContext != null && StringUtils.isNotEmpty(requestContext.getTraceId());
    }
}
