/*
 * Serves a monitoring HTTP endpoint that collects thread dumps from cluster nodes and returns them
 * as one JSON result. A request either asks for drop-down data (the IPs of the chosen apps) or for
 * the dump itself. For a dump, nodes are filtered by IP or app name and each one is queried in
 * parallel through its monitor proxy URL. Each node's threads get HTML action links added to their
 * display names, then all threads are merged, sorted by duration, numbered and capped. For threads
 * that record a remote IP and port, the RPC chain is followed node by node. Nodes that failed in
 * the last collection are kept in exceptionNodes, which the drop-down response reports.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.RemoteThreadDumpInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.mservice.sdk.extension.ConcurrentHashSet;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One handler instance serves every request, so exceptionNodes carries the outcome of the most
 * recent dump collection over to later drop-down requests.
 */
public class NewThreadMonitorHandler extends AbstractHttpHandler {
    public static final String DEFAULT_FILTER_STR = "*";
    public static final String EMPTY_STR = "";

    /**
     * Header name and value attached to every outbound dump request built in
     * getThreadDumpInfoJsonFromUrl.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;
    private static final Log logger = LogFactory.getLog(NewThreadMonitorHandler.class);
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;
    /**
     * 访问远程URL获取线程详情时接口读取超时时间，默认10秒
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));
    /**
     * 访问远程URL获取线程详情时接口连接超时时间，默认5秒
     */
    private static final int CONNECTION_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.connecttimeout", "5"));
    /**
     * Never mutated in place: asynGetAllThreadDumpInfoList swaps in a fresh set after each
     * collection, and volatile makes the new set visible to requests on other threads. It stays
     * empty until the first collection finishes.
     */
    private volatile ConcurrentHashSet<NodeInfo> exceptionNodes = new ConcurrentHashSet<>(16);

    private static final String WEBTHREAD_NAME_PREFIX = "http-request-pool";
    public static final String MAX_SIZE_KEY = "monitor.threaddump.max";

    /**
     * Read from configuration on every call, with a default of 5000. A non-numeric value makes
     * parseInt throw, and handle0 turns that into an error response.
     */
    public static int getMaxShowSize() {
        return Integer.parseInt(ConfigDbHelper.getValueByKey(MAX_SIZE_KEY, "5000"));
    }
    /**
     * 过滤器URI参数KEY数组
     */
    private static final String[] FILTER_PARAM_KEYS = {"tenantId","clientUrl","threadname", "formId", "userName","action","threadState","threadId",
            "containsThreadNameOrTranceId","excludeThreadNameOrTranceId","duration","dbExecCount", "dbTotalDuration", "dbAvgDuration", "startTime", "endTime"};

    /**
     * Fills an ApiResponse with code 0 and a data map on success, or code -1 and the exception
     * message on any failure, and always writes it as JSON at the end. The drop-down branch is the
     * only exit that writes its own reply and returns before that write.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            //获取用户信息
            String token = getToken(exchange);
            // The session map is changed here: the user's permission string is stored in it so
            // addOperateToThreadName can decide whether to offer stop buttons.
            Map<String, String> userInfo = SessionStore.get().get(token);
            String userName = userInfo.get("user");
            userInfo.put("currentUserPermission",EyeAuther.getUserPermission(userName));
            //获取节点信息
            List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
            //获取URI参数
            Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
            String ajaxAppName = params.get("ajaxAppName");
            String appName = params.get("appname");
            // A missing appname or ip becomes "*", which the filtering treats as no restriction.
            if (appName == null) appName = DEFAULT_FILTER_STR;
            String ip = params.get("ip") == null ? DEFAULT_FILTER_STR : params.get("ip");
            //下拉框过滤操作
            if (!StringUtils.isEmpty(ajaxAppName)) {
                ajaxDropDownHandle(exchange, ajaxAppName);
                return;
            }
            // A specific ip filter takes priority; appName is only applied when ip is "*".
            List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList,appName,ip);
            List<AllThreadDumpInfo> allThreadDumpInfoList = asynGetAllThreadDumpInfoList(userInfo,filterNodeInfoList,exchange);
            //生成死锁线程list
            List<String> deadLockList = createDeadLockList(allThreadDumpInfoList);
            //返回排序好的ThreadDumpInfo
            List<ThreadDumpInfo> sortedThreadDumpInfoList = createSortedThreadDumpInfoList(allThreadDumpInfoList);
            // The size is taken before truncation, so the client can show the total count next to
            // the number actually returned.
            int sortedThreadDumpInfoListSize = sortedThreadDumpInfoList.size();
            //默认最多展示前5000个
            int maxShowSize = getMaxShowSize();
            // The list is sorted longest first, so truncation keeps the slowest threads and drops
            // the shortest and the undated ones. For example, with 7200 threads and a limit of
            // 5000, subList(5000, 7200).clear() removes the last 2200 entries.
            if (sortedThreadDumpInfoListSize > maxShowSize) {
                sortedThreadDumpInfoList.subList(maxShowSize,sortedThreadDumpInfoListSize).clear();
            }
            // Runs after truncation, so remote chains are only resolved, and memory-span text only
            // rewritten, for the threads that are returned.
            List<RemoteThreadDumpInfo> remoteThreadList =  getRemoteThreadDumpInfoList(sortedThreadDumpInfoList,exchange);
            /* 返回ALL RESULT */
            Map<String, Object> retMap = new HashMap<>(3);
            retMap.put("nodeInfoList",nodeInfoList);
            retMap.put("deadLockList",deadLockList);
            retMap.put("sortedThreadDumpInfoList", sortedThreadDumpInfoList);
            retMap.put("sortedThreadDumpInfoListSize",sortedThreadDumpInfoListSize);
            retMap.put("maxShowSize", maxShowSize);
            retMap.put("remoteThreadList", remoteThreadList);
            response.setCode(0);
            response.setData(retMap);
        } catch (Exception e) {
            logger.error("NewThreadMonitorException：", e);
            response.setCode(-1);
            response.setMsg("NewThreadMonitorException：" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * For every thread with a remote IP and port, builds an entry that pairs the thread id with
     * the chain of remote threads found for the same trace. The chain can be null when the first
     * hop is not found. It also rewrites, in place, each memory span's method text and detail
     * values through replaceIpPort. The same ThreadDumpInfo objects are also returned as
     * sortedThreadDumpInfoList, so the rewritten text appears there too.
     */
    private List<RemoteThreadDumpInfo> getRemoteThreadDumpInfoList(List<ThreadDumpInfo> sortedThreadDumpInfoList,HttpExchange exchange) {
        List<RemoteThreadDumpInfo> remoteThreadDumpInfoList = new ArrayList<>(1);
        for (ThreadDumpInfo threadDumpInfo : sortedThreadDumpInfoList) {
            if (StringUtils.isNotEmpty(threadDumpInfo.getRemoteIPAndPort())) {
                RemoteThreadDumpInfo remoteThreadDumpInfo = new RemoteThreadDumpInfo();
                remoteThreadDumpInfo.setThreadId(threadDumpInfo.getThreadId());
                remoteThreadDumpInfo.setThreadDumpInfoList(getAllRemoteThreadDumpInfo(threadDumpInfo.getIp(),threadDumpInfo.getTraceId(),threadDumpInfo.getRemoteIPAndPort(),exchange));
                remoteThreadDumpInfoList.add(remoteThreadDumpInfo);
            }
            List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
            if (memSpanInfoList != null && memSpanInfoList.size() > 0){
                for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
                    String method = replaceIpPort(memSpanInfo.getExecuteMethod());
                    memSpanInfo.setExecuteMethod(method);
                    List<KeyValueEntity> details = memSpanInfo.getDetails();
                    if (details != null && details.size() > 0) {
                        for (KeyValueEntity detail : details) {
                            // String.valueOf turns any value into text, so non-string values are
                            // stored back as strings and a null value becomes the text "null".
                            String value = String.valueOf(detail.getValue());
                            String newValue = replaceIpPort(value);
                            detail.setValue(newValue);
                        }
                    }
                }
            }
        }
        return remoteThreadDumpInfoList;
    }

    /**
     * 下拉框过滤操作，向页面返回下拉框对应的IP列表
     *
     * @param exchange
     * @param ajaxAppName
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> allIpList = getAllIpList(nodeInfoList);
        StringBuilder data = new StringBuilder();
        try {
            List<String> filterByAjaxAppNames = new ArrayList<>(allIpList.size());
            boolean isDefault = ajaxAppName.equals(DEFAULT_FILTER_STR);
            if (!isDefault) {
                String[] ajaxAppNames = ajaxAppName.split(",");
                for (String key : ajaxAppNames) {
                    filterByAjaxAppNames.addAll(appNameAndIpMultimap.get(key));
                }
            } else {
                filterByAjaxAppNames = allIpList;
            }
            // The JSON is assembled by hand as {"ips": [...],"exceptionIps": [...]}. An empty
            // failure set is written as the literal [] instead of being serialised.
            data.append("{\"ips\": ").append(JSONUtils.toString(filterByAjaxAppNames)).append(",\"exceptionIps\":")
                    .append(exceptionNodes.isEmpty() ? "[]" : JSONUtils.toString(exceptionNodes))
                    .append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            // An IOException while sending is only logged, and nothing further is written to the
            // exchange.
            logger.error("send response is failed.", e);
        }
    }

    /**
     * 获取过滤后的节点列表
     *
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList,String appName,String ip) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = createAppNameAndNodeInfoMultimap(nodeInfoList);
        if (!ip.equals(DEFAULT_FILTER_STR)) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            filteredNodeInfoList.addAll(getNodeInfoByIp(ip, nodeInfoList));
            return filteredNodeInfoList;
        }
        if (appName.equals(DEFAULT_FILTER_STR)){
            return nodeInfoList;
        }
        List<NodeInfo> retList = new ArrayList<>(6);
        String[] appNames = appName.split(",");
        for (String key : appNames) {
            retList.addAll(appNameAndNodeInfoMultimap.get(key));
        }
        return retList;
    }

    /**
     * Replies with status 202, the body encoded as UTF-8 and a text/html content type, then closes
     * the exchange; the length sent is the byte count, not the character count.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * 向thread name中添加停止线程链接和查看线程链接
     * @param userInfo
     * @param allThreadDumpInfo
     * @param nodeInfo
     */
    private void addOperateToThreadName(Map<String, String> userInfo, AllThreadDumpInfo allThreadDumpInfo,NodeInfo nodeInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String showThreadName;
            if (threadDumpInfo.getTraceId() != null) {
                String traceId = threadDumpInfo.getTraceId();

                // The prefix check ignores case, so any thread name containing "http-request-pool"
                // in any letter case gets the call-chain link.
                if (threadDumpInfo.getThreadName().toLowerCase().contains(WEBTHREAD_NAME_PREFIX)){
                    showThreadName = threadDumpInfo.getShowThreadName() +
                            " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./#/logQuery-new?appName=" + nodeInfo.getAppName() + "&instanceId=" + nodeInfo.getInstanceId() + "&traceId=" + threadDumpInfo.getTraceId()) + "\" target=_blank>"+
                            LangRes.get("NewThreadDumpHandler_11", "View Log")+"</a> )" +
                            " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId=" + threadDumpInfo.getTraceId()) + "\" target=_blank>" +
                            LangRes.get("NewThreadDumpHandler_13", "View Call Chain")+"</a> )" +
                            " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip=" + threadDumpInfo.getIp() + "&key=" + threadDumpInfo.getShowThreadName()) + "\" target=_blank>"+
                            LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View")+"</a> )";
                }else{
                    showThreadName = threadDumpInfo.getShowThreadName() +
                            " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./#/logQuery-new?appName=" + nodeInfo.getAppName() + "&instanceId=" + nodeInfo.getInstanceId() + "&traceId=" + threadDumpInfo.getTraceId()) + "\" target=_blank>"+
                            LangRes.get("NewThreadDumpHandler_11", "View Log")+"</a> )" +
                            " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip=" + threadDumpInfo.getIp() + "&key=" + threadDumpInfo.getShowThreadName()) + "\" target=_blank>"+
                            LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View")+"</a> )";
                }


                // The conditions short-circuit, so parseLong only runs on a non-empty duration.
                // Duration is in milliseconds and afterTimeShow is in seconds: with afterTimeShow
                // 30, a duration of "45000" passes and "20000" does not. A non-numeric duration
                // throws here; the collecting task catches it and marks the whole node as failed.
                if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql() && StringUtils.isNotEmpty(threadDumpInfo.getDuration()) && Long.parseLong(threadDumpInfo.getDuration()) >= threadDumpInfo.getAfterTimeShow() * 1000L && threadDumpInfo.getThreadName().startsWith("http-") && threadDumpInfo.getThreadName().contains("/time:") && StringUtils.isNotEmpty(userInfo.get("currentUserPermission")) && userInfo.get("currentUserPermission").contains("threadAnalyse-terminateRequest")) {
                    long threadId = threadDumpInfo.getThreadId();
                    String threadName = threadDumpInfo.getThreadName();
                    String ip = threadDumpInfo.getIp();
                    String monitorPort = threadDumpInfo.getMonitorPort();
                    // The first dash-separated group of a random UUID, eight hex characters,
                    // serves as the anchor's element id.
                    String btnId = UUID.randomUUID().toString().split("-")[0];
                    String threadContent = StringEscapeUtils.escapeJavaScript("Terminated appName: " + threadDumpInfo.getAppName() + ",formId: " + threadDumpInfo.getFormId() + ",action: " + threadDumpInfo.getAction() + ",tenantId: " + threadDumpInfo.getTenantId() + ",userName: " + threadDumpInfo.getUserName() + ",startup Time: " + threadDumpInfo.getStartTime() + ",clientUrl: " + threadDumpInfo.getClientUrl());
                    // Each string argument is escaped for JavaScript and then for HTML, because it
                    // sits inside a quoted JS string within a double-quoted onclick attribute.
                    // threadId and duration go in unescaped: the first is a long, and the second
                    // has already passed parseLong.
                    String content = " <a class=\"review\" id=" + btnId + " href=\"javascript:void(0);\" onclick=\"stopHttpRequest('" +
                            LangRes.get("ThreadDumpHandler_18", "StopHttpRequestConfirmationPrompt") + "', '" +
                            Instance.getClusterName() + "', '" +
                            escapeJsInAttribute(threadName) + "', '" +
                            threadId + "', '" +
                            escapeJsInAttribute(traceId) + "', '" +
                            escapeJsInAttribute(ip) + "', '" +
                            escapeJsInAttribute(monitorPort) + "', '" +
                            StringEscapeUtils.escapeHtml(threadContent) + "', '" +
                            threadDumpInfo.getDuration() + "')\"" + " style=\"color: #ff0000;\" > ( " +
                            LangRes.get("ThreadDumpHandler_16", "StopHttpRequest") + " ) </a>";
                    showThreadName += content;
                    threadDumpInfo.setShowThreadName(showThreadName);
                } else if (StringUtils.isNotEmpty(traceId) && threadDumpInfo.isSupportTerminationSql() && StringUtils.isNotEmpty(threadDumpInfo.getDuration()) && Long.parseLong(threadDumpInfo.getDuration()) >= threadDumpInfo.getAfterTimeShow() * 1000L && threadDumpInfo.getShowThreadName().startsWith("RpcRequest")  && StringUtils.isNotEmpty(userInfo.get("currentUserPermission")) && userInfo.get("currentUserPermission").contains("threadAnalyse-terminateRequest")) {
                    long threadId = threadDumpInfo.getThreadId();
                    String threadName = threadDumpInfo.getThreadName();
                    String ip = threadDumpInfo.getIp();
                    String monitorPort = threadDumpInfo.getMonitorPort();
                    String btnId = UUID.randomUUID().toString().split("-")[0];
                    String threadContent = StringEscapeUtils.escapeJavaScript("Terminated appName: " + threadDumpInfo.getAppName() + ",formId: " + threadDumpInfo.getFormId() + ",action: " + threadDumpInfo.getAction() + ",tenantId: " + threadDumpInfo.getTenantId() + ",userName: " + threadDumpInfo.getUserName() + ",startup Time: " + threadDumpInfo.getStartTime() + ",clientUrl: " + threadDumpInfo.getClientUrl());
                    String content = " <a class=\"review\" id=" + btnId + " href=\"javascript:void(0);\" onclick=\"stopRpcMethod('" +
                            LangRes.get("ThreadDumpHandler_18", "StopRpcMethodConfirmationPrompt") + "', '" +
                            Instance.getClusterName() + "', '" +
                            escapeJsInAttribute(threadName) + "', '" +
                            threadId + "', '" +
                            escapeJsInAttribute(traceId) + "', '" +
                            escapeJsInAttribute(ip) + "', '" +
                            escapeJsInAttribute(monitorPort) + "', '" +
                            StringEscapeUtils.escapeHtml(threadContent) + "', '" +
                            threadDumpInfo.getDuration() + "')\"" + " style=\"color: #ff0000;\" > ( " +
                            LangRes.get("ThreadDumpHandler_16", "StopRpcMethod") + " ) </a>";
                    showThreadName += content;
                }
                // Applies to every trace-id case, so the links are saved even when no stop button
                // was added.
                threadDumpInfo.setShowThreadName(showThreadName);
            } else {
                // Threads without a trace id are looked up by their raw thread name, while the
                // trace-id links above use the display name as the key.
                showThreadName = threadDumpInfo.getShowThreadName() +
                        " ( <a class=\"review\" href=\"" + StringEscapeUtils.escapeHtml("./ShowThreadDumpInfo?appname=" + threadDumpInfo.getAppName() + "&ip=" + threadDumpInfo.getIp() + "&key=" + threadDumpInfo.getThreadName()) + "\" target=_blank>"+
                        LangRes.get("NewThreadDumpHandler_14", "Open in a New Window to View")+"</a> )";
                threadDumpInfo.setShowThreadName(showThreadName);
            }
        }
    }

    /**
     * The order matters: JS escaping first protects quotes and backslashes inside the JS string
     * literal, then HTML escaping protects the surrounding attribute. For example, a"b becomes
     * a\"b and then a\&quot;b; the browser decodes the entity before running the handler.
     */
    private static String escapeJsInAttribute(String value) {
        return StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(value));
    }

    /**
     * 返回按线程耗时排序后的threadDumpInfoList
     *
     * @param allThreadDumpInfoList
     * @return
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            } else {
                return Long.compare(Long.parseLong(o2.getDuration()), Long.parseLong(o1.getDuration()));
            }
        });
        // Numbering happens before handle0 truncates the list, so ranks reflect the whole merged
        // list.
        int index = 1;
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            threadDumpInfo.setShowThreadName(index + "." + threadDumpInfo.getShowThreadName());
            index++;
        }
        return threadDumpInfoList;
    }

    /**
     * 汇总死锁线程，并返回所有死锁线程
     *
     * @param allThreadDumpInfoList
     * @return
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * 获取指定NodeInfo的访问url
     *
     * @param exchange
     * @param nodeInfo
     * @return
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = false;
        if (params.get("live") == null) {
            live = true;
        } else if (params.get("live").equals("true")) {
            live = true;
        }
        String threadName = params.get("threadname") == null ? EMPTY_STR : params.get("threadname");
        String key = params.get("key") == null ? EMPTY_STR : params.get("key");
        String excludeKey = params.get("excludeKey") == null ? EMPTY_STR : params.get("excludeKey");
        Locale locale = LangUtil.tryGetLocal(exchange);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(nodeInfo.getMonitorUrl(false))
                .append("/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy")
                .append("&appname=").append(NewThreadDumpHandler.encode(nodeInfo.getAppName()))
                .append("&ip=").append(NewThreadDumpHandler.encode(nodeInfo.getIp()))
                .append(live ? "&live=true" : "&live=false")
                .append("&threadname=").append(NewThreadDumpHandler.encode(threadName))
                .append("&key=").append(NewThreadDumpHandler.encode(key))
                .append("&excludeKey=").append(NewThreadDumpHandler.encode(excludeKey));
        if (locale != null) {
            // The locale is appended through its toString form, without encoding.
            stringBuilder.append("&").append("monitor_language").append("=").append(locale);
        }
        for (String filterParam : FILTER_PARAM_KEYS) {
            String value = params.get(filterParam);
            if (StringUtils.isNotEmpty(value)){
                stringBuilder.append("&").append(filterParam).append("=").append(NewThreadDumpHandler.encode(value));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取appName->ip的Multimap
     *
     * @param nodeInfoList
     * @return
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, String> appNameAndIpMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndIpMultimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return appNameAndIpMultimap;
    }
    /**
     * 获取appName->nodeInfo的Multimap
     *
     * @param nodeInfoList
     * @return
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndNodeInfoMultimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return appNameAndNodeInfoMultimap;
    }


    /**
     * 根据ip列表从nodeInfoList中筛选出对应的nodeInfo，ip必须为集群节点的ip
     * @param ip
     * @param nodeInfoList
     * @return
     */
    private List<NodeInfo> getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList){
        List<NodeInfo> filterList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (Arrays.asList(ip.split(",")).contains(nodeInfo.getIp())){
                filterList.add(nodeInfo);
            }
        }
        return filterList;
    }


    /**
     * 获取所有Ip地址
     *
     * @param nodeInfoList
     * @return
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * 从远程节点获取AllThreadDumpInfo的json串
     * @param accessUrlOfNodeInfo
     * @return
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, CONNECTION_TIME_OUT * 1000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }


    /**
     * json串转换为AllThreadDumpInfo
     * @param allThreadDumpInfoJSON
     * @return
     * @throws Exception
     */
    private AllThreadDumpInfo castThreadDumpInfoJsonToThreadDumpInfo(String allThreadDumpInfoJSON) throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo = JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /**
     * 通过线程池和计数器异步获取所有AllThreadDumpInfo
     * @param filterNodeInfoList
     * @return
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(Map<String, String> userInfo,List<NodeInfo> filterNodeInfoList,HttpExchange exchange){
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        ConcurrentHashSet<NodeInfo> failedNodes = new ConcurrentHashSet<>(16);
        try {
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {

                // The pool runs the Thread object only as a Runnable, on its own worker threads,
                // so the "Monitor-CollectThreadData" name is not applied to the thread that does
                // the work.
                executorService.submit(
                        new Thread(
                                () -> {
                                    try {
                                        // Set on the pool thread before the URL and links are
                                        // built, because the language lookups in
                                        // addOperateToThreadName run here rather than on the
                                        // request thread.
                                        LangContext.setLangContext(exchange);
                                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                                        AllThreadDumpInfo allThreadDumpInfo = castThreadDumpInfoJsonToThreadDumpInfo(allThreadDumpInfoJson);
                                        if (allThreadDumpInfo != null) {
                                            addOperateToThreadName(userInfo, allThreadDumpInfo, filteredNodeInfo);
                                            allThreadDumpInfoList.add(allThreadDumpInfo);
                                        }
                                    } catch (Exception e1) {
                                        failedNodes.add(filteredNodeInfo);
                                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e1);
                                    } finally {
                                        //确保执行完此操作一定会计数器减一
                                        countDownLatch.countDown();
                                    }
                                },"Monitor-CollectThreadData")
                );
            }
            try {
                // Blocks until every task has counted down. On interrupt it logs and carries on
                // with whatever has been collected so far.
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
            exceptionNodes = failedNodes;
        } finally {
            //确保线程池关闭
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }
    /**
     * Follows an RPC chain across nodes: it fetches the remote thread for the first hop, then
     * repeatedly fetches the hop recorded on the last thread found. It stops when a thread records
     * no remote address or a lookup fails. For A calling B calling C, the list holds B's and C's
     * threads. It returns null when even the first hop is not found. The host is the text before
     * the first colon of the ip:port value.
     */
    private List<ThreadDumpInfo> getAllRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort, HttpExchange exchange) {

        ThreadDumpInfo headRemoteThread = getRemoteThreadDumpInfo(ip, traceId, ipAndPort, exchange);
        if (headRemoteThread == null)
            return null;

        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<>(3);
        threadDumpInfoList.add(headRemoteThread);
        ThreadDumpInfo tempRemoteThread = headRemoteThread;
        while (tempRemoteThread != null && tempRemoteThread.getRemoteIPAndPort() != null) {
            String tempIpAndPort = tempRemoteThread.getRemoteIPAndPort();
            String tempIp = tempIpAndPort.split(":")[0];

            ThreadDumpInfo nextRemoteThread = getRemoteThreadDumpInfo(tempIp, traceId, tempIpAndPort, exchange);
            if (nextRemoteThread != null)
                threadDumpInfoList.add(nextRemoteThread);
            tempRemoteThread = nextRemoteThread;

        }

        return threadDumpInfoList;

    }

    /**
     * 获取远程节点的ThreadDumpInfo
     *
     * @param ip     RPC请求方ip
     * @param ipAndPort RPC请求方ip和端口
     * @return 远程节点ThreadDumpInfo
     */
    private ThreadDumpInfo getRemoteThreadDumpInfo(String ip, String traceId, String ipAndPort, HttpExchange exchange) {
        List<String> remoteThreadInfoUrlList = getRemoteThreadInfoUrl(ip, traceId, ipAndPort, exchange);
        if (remoteThreadInfoUrlList == null || remoteThreadInfoUrlList.isEmpty()) {
            return null;
        }
        AllThreadDumpInfo allThreadDumpInfo = null;
        for (String remoteThreadInfoUrl : remoteThreadInfoUrlList) {
            try {
                String remoteThreadInfoJson = getThreadDumpInfoJsonFromUrl(remoteThreadInfoUrl);
                allThreadDumpInfo = castThreadDumpInfoJsonToThreadDumpInfo(remoteThreadInfoJson);
                if (allThreadDumpInfo != null && !allThreadDumpInfo.getThreadDumpInfoList().isEmpty()) {
                    break;
                }
            } catch (Exception e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
            }
        }
        return allThreadDumpInfo != null && !allThreadDumpInfo.getThreadDumpInfoList().isEmpty() ? allThreadDumpInfo.getThreadDumpInfoList().get(0) : null;
    }

    /**
     * 获取远程ThreadDumpInfo URL
     *
     * @param ip     RPC请求方ip
     * @param ipAndPort RPC请求方ip和端口
     * @return
     */
    private List<String> getRemoteThreadInfoUrl(String ip, String traceId, String ipAndPort, HttpExchange exchange) {
        String remoteThreadInfoUrl = null;
        List<NodeInfo> nodeInfoList = getRemoteNodeInfo(ip);
        if (nodeInfoList.isEmpty()) return null;
        List<String> remoteThreadInfoUrlList = new ArrayList<>(3);
        Locale locale = LangUtil.tryGetLocal(exchange);
        for (NodeInfo nodeInfo : nodeInfoList) {
            remoteThreadInfoUrl = nodeInfo.getMonitorUrl(false) +
                    "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy" +
                    "&ip=" + ip + "&appname=" + nodeInfo.getAppName() + "&threadname=" + "RpcRequest" + "&traceId=" + traceId + "&key=" + ipAndPort
                    + (locale == null ? EMPTY_STR : "&monitor_language=" + locale.toString());
            remoteThreadInfoUrlList.add(remoteThreadInfoUrl);
        }
        return remoteThreadInfoUrlList;
    }


    /**
     * 根据IP获取所有相同IP的NodeInfo信息
     *
     * @param ip IP地址
     * @return NodeInfo
     */
    private static List<NodeInfo> getRemoteNodeInfo(String ip) {
        List<NodeInfo> nodeInfoList = new ArrayList<>(3);
        try {
            Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                String value = entry.getValue();
                NodeInfo nodeInfo = JSONUtils.cast(value, NodeInfo.class, true);
                if (nodeInfo == null) {
                    continue;
                }
                if (ip.equals(nodeInfo.getIp())) {
                    nodeInfoList.add(nodeInfo);
                }
            }
        } catch (Exception ignore) {}
        return nodeInfoList;
    }

    /**
     * 正则匹配IP:PORT，转换为InstanceId（IP:PORT）格式id链接
     * @param ipPortString
     * @return
     */
    public static String replaceIpPort(String ipPortString) {
        String regex = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d{1,5})";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(ipPortString);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String ip = matcher.group(1);
            String port = matcher.group(2);
            String ipAndPort = ip + ":" + port;
            String instanceId = ServiceInfoFactory.get().getInstanceIdByIp(ip);
            // 替换链接格式
            String linkString = instanceId + "(" + ipAndPort + ")";
            matcher.appendReplacement(result, Matcher.quoteReplacement(linkString));
        }
        matcher.appendTail(result);
        return result.toString();
    }


}
