/*
 * Stops, on request, the RPC execution thread that is registered under a given traceId. The POST
 * body is parsed into ThreadTimeoutInfo, and a non-empty terminate trace id first has its
 * monitoring request context reset. The thread is then looked up in ThreadTimeoutManager under the
 * "RpcRequest" category and passed back to the manager with a manual web timeout event. Both
 * outcomes are written as JSON: code 0 with "success", or code -1 with the exception message.
 */
package kd.bos.eye.api.thread.timeout.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 手动终止指定traceId对应的rpc请求执行线程
 */
public class ThreadTimeoutServiceHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(ThreadTimeoutServiceHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>();
        try {
            ThreadTimeoutInfo threadTimeoutInfo = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadTimeoutInfo.class);
            //清除后台监控自己traceId的执行上下文
            if (StringUtils.isNotEmpty(threadTimeoutInfo.getTerminateTraceId()))
                resetMonitorRequestContext(threadTimeoutInfo.getTerminateTraceId());
            String traceId = threadTimeoutInfo.getTraceId();
            // The lookup is keyed by both the traceId and the "RpcRequest" category, and null
            // means no matching thread is registered.
            Thread thread = ThreadTimeoutManager.getThreadByTraceId(traceId, "RpcRequest");
            // A missing thread is thrown rather than answered directly, so the catch block turns
            // it into a code -1 reply carrying this message.
            if (thread == null) {
                log.warn("终止请求操作-通过traceId: {} 未获取到对应的rpc执行线程", cleanXSSParam(traceId));
                throw new KDException(BosErrorCode.bOS, new Object[]{"终止请求操作-通过traceId: { + " + traceId + " } 未获取到对应的rpc执行线程"});
            }
            // The thread's id and name are passed along with the traceId so the manager can target
            // and record the exact thread.
            ThreadTimeoutManager.terminateRequest(TerminationEvent.WebManualTimeoutEvent.getInstance(), traceId, thread.getId(), thread.getName());
            response.put("code", 0);
            response.put("msg", "success");
        } catch (Exception e) {
            log.error(e);
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        // The reply is written after the try/catch, so the success and failure paths share one
        // write.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
