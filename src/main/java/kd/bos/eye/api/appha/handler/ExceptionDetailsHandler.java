/*
 * Narrows the inherited log query to the ERROR lines of one instance through the prepare hook.
 */
package kd.bos.eye.api.appha.handler;

import kd.bos.eye.api.log.LogQueryHandler;
import kd.bos.eye.api.log.LogQueryRequest;

/**
 * The exceptions of one node (instanceId, required): its ERROR log lines of the window, newest
 * first, with their exception class, message, stack trace and tags, as the log query pages them
 * ({total, list}).
 */
public class ExceptionDetailsHandler extends LogQueryHandler {

    @Override
    protected void prepare(LogQueryRequest request) {
        // An empty instanceId is rejected just like a missing one, since neither names a node.
        if (request.getInstanceId() == null || request.getInstanceId().isEmpty()) {
            throw new IllegalArgumentException("Parameter instanceId is required");
        }
        // The slowQuery flag and the level are overwritten whatever the caller sent, so only a
        // plain ERROR-level query can run.
        request.setSlowQuery(false);
        request.setLevel("ERROR");
    }
}
