/*
 * Two ways to record an operation: from a request, with its type, object and description, or from
 * a ready-made OpLogEntity.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

/**
 * Records the operations users perform.
 */
public interface OpLogger {

    void opLog(HttpExchange exchange, OpType opType, String opObject, String description);

    void opLog(OpLogEntity opLogEntity);
}
