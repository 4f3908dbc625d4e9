/*
 * Handles a POST request to stop a thread that has run too long, either on this node or by
 * forwarding the request to the node that runs it. The body is read into a ThreadTimeoutInfo, and
 * its ip must belong to a node known to EyeServerService. A trace id is fixed first: a forwarded
 * request adopts the one it carries, and a first request records its own. On the first hop an
 * operation log entry and a termination event are written. Any exception becomes code -1 with its
 * message; otherwise the reply is code 0.
 */
package kd.bos.eye.api.thread.timeout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 手动终止超时任务执行
 * <p>
 *     ssrf 校验：断言ip地址存在于当前平台中.
 * </p>
 *
 */
public class ThreadTimeoutHandler extends AbstractHttpHandler {
    private static final String PROXY_PROTOCOL = "http://";
    /**
     * Path on the target node's monitor port; the forwarded request lands on this same handler
     * there.
     */
    private static final String REMOTE_THREAD_TIMEOUT_URL = "/monitor/eye/threadTimeoutHandler";
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log log = LogFactory.getLog(ThreadTimeoutHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map response = new HashMap<>();
        try {
            ThreadTimeoutInfo threadTimeoutInfo = ExchangeVueUtils.parseJsonFromPost(exchange, ThreadTimeoutInfo.class);
            // A rejected ip throws IllegalArgumentException, which the catch below turns into code
            // -1 before anything is logged or stopped.
            verifySSRF(threadTimeoutInfo.getIp());

            if (StringUtils.isNotEmpty(threadTimeoutInfo.getTerminateTraceId())) {
                //如果是远程调用，需要将传进来的OpTraceID设置为当前的请求的操作流水号
                resetMonitorRequestContext(threadTimeoutInfo.getTerminateTraceId());
            } else {
                //如果是本机调用，需要将当前的请求的操作流水号，设置为当前的请求的OpTraceID
                threadTimeoutInfo.setTerminateTraceId(RequestContext.get().getTraceId());
            }

            // Built before the branch so that the event and the local success log use the same
            // text.
            String description = Resources.get("bos-eye", "ThreadTimeoutHandler_1", "超时服务ip为：%1$s ,线程名为：%2$s ,已执行: %3$s ms,执行方法为: %4$s ", threadTimeoutInfo.getIp(), threadTimeoutInfo.getThreadName(), threadTimeoutInfo.getDuration(), threadTimeoutInfo.getMethod());
            if (threadTimeoutInfo.isRecordOplog()) {
                OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("ThreadTimeoutHandler_0", "手动终止线程操作接口"), LangRes.get("ThreadTimeoutHandler_2", "被终止服务ip为：{0} ,线程名为：{1} ,已执行: {2} ms,执行详细为: {3}", threadTimeoutInfo.getIp(), threadTimeoutInfo.getThreadName(), threadTimeoutInfo.getDuration(), threadTimeoutInfo.getMethod()));
                //记录事件
                Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
                EventDataReporter.report(new EventData(TerminationEvent.WebManualTimeoutEvent.getInstance(), description).setTraceId(threadTimeoutInfo.getTerminateTraceId()).setUserName((null != userInfo) ? userInfo.get("user") : null));
                // Cleared before forwarding because remoteTimeoutHandle serialises this object;
                // the target node therefore skips logging and reporting again.
                threadTimeoutInfo.setRecordOplog(false);
            }

            // Stops the thread here only when the requested ip equals this node's monitor ip; any
            // other ip is forwarded.
            if (MonitorConfig.getMonitorIp().equals(threadTimeoutInfo.getIp())) {
                terminateHandle(threadTimeoutInfo);
                log.info("终止线程操作成功: " + description);
            } else {
                log.info("终止线程操作-当前节点发起远程调用服务ip {} 进行终止线程操作", threadTimeoutInfo.getIp());
                remoteTimeoutHandle(threadTimeoutInfo);
            }
            response.put("code", 0);
            response.put("msg", "success");
        } catch (Exception e) {
            log.error(e);
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * ssrf 漏洞检查，检查ip是不是存在于eye注册中心中.
     *
     * @param ip ip
     */
    public static void verifySSRF(String ip) {
        // Matches either the node ip or the host ip and ignores the port; remoteTimeoutHandle
        // checks the port separately.
        boolean isValid = false;
        List<EyeNodeInfo> allEyeNodes = EyeServerService.getAllEyeNodes();
        for (EyeNodeInfo eyeNodeInfo : allEyeNodes) {
            if (ip.equals(eyeNodeInfo.getIp()) || ip.equals(eyeNodeInfo.getHostIp())) {
                isValid = true;
                break;
            }
        }
        if (!isValid) {
            throw new IllegalArgumentException(LangRes.get("EyeProxyHandler_0", "当前IP[{0}]已不存在,请刷新注册中心重试", ip));
        }
    }

    private void terminateHandle(ThreadTimeoutInfo threadTimeoutInfo) {
        // Only "sql" takes the SQL path; "http", "rpc" and any other value stop the request thread
        // instead. A null type throws inside the switch and ends as code -1.
        switch (threadTimeoutInfo.getType()) {
            case "sql":
                this.terminateSql(threadTimeoutInfo);
                break;
            case "http":
            case "rpc":
            default:
                this.terminateRequest(threadTimeoutInfo);
                break;
        }

    }

    private void terminateSql(ThreadTimeoutInfo timeoutForm) {
        // Uses the target's traceId together with the thread id and name, not the terminateTraceId
        // of this operation.
        ThreadTimeoutManager.terminateSql(TerminationEvent.SqlManualTimeoutEvent.getInstance(), timeoutForm.getTraceId(), timeoutForm.getThreadId(), timeoutForm.getThreadName());
    }

    private void terminateRequest(ThreadTimeoutInfo timeoutForm) {
        ThreadTimeoutManager.terminateRequest(TerminationEvent.WebManualTimeoutEvent.getInstance(), timeoutForm.getTraceId(), timeoutForm.getThreadId(), timeoutForm.getThreadName());
    }

    private void remoteTimeoutHandle(ThreadTimeoutInfo timeoutForm) throws IOException {
        //向目标节点发起远程终止请求
        String ip = timeoutForm.getIp();
        String address = ip + ":" + timeoutForm.getMonitorPort();
        //只向注册中心中该ip的监控端口发起请求
        if (EyeServerService.getAllEyeNodes().stream().noneMatch(node -> address.equals(node.getIp() + ":" + node.getMonitorPort())
                || address.equals(node.getHostIp() + ":" + node.getHostMonitorPort()))) {
            throw new IllegalArgumentException(LangRes.get("EyeProxyHandler_0", "当前IP[{0}]已不存在,请刷新注册中心重试", address));
        }
        String remoteUrl = PROXY_PROTOCOL + address + REMOTE_THREAD_TIMEOUT_URL;
        HashMap<String, String> proxyHeader = new HashMap<>(1);
        // Marks the call as a proxied request for the receiving node.
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        String param = JSONUtils.toString(timeoutForm);
        String jsonResult = EyeHttpClients.postjson(remoteUrl, proxyHeader, param, 5000, 10000);
        JSONObject jsonObject = JSON.parseObject(jsonResult);
        // The code is compared as a string, so a numeric 0 and "0" both count as success, while a
        // missing code reads as "null" and fails.
        if (!"0".equals(String.valueOf(jsonObject.get("code")))) {
            log.warn("超时处理-远程调用服务: {} 进行超时处理失败,the reason is : {}", ip, jsonResult);
            // The remote message becomes this node's error message and reaches the caller through
            // the catch in handle0.
            throw new IllegalStateException(String.valueOf(jsonObject.get("msg")));
        }

    }
}
