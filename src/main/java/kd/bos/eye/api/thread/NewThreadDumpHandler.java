/*
 * Renders the cluster thread-dump page server-side as one HTML string. handle0 reads the query and
 * picks nodes by IP or by microservice. fetchDumps then fetches each node's dump in parallel, and
 * handle0 merges the deadlocks and threads and sorts the threads by running time. It appends the
 * form, the deadlocks and one threadToHTML block per thread. exceptionIps is the only state kept
 * across requests: each page load replaces it with the IPs that just failed, and the ajax branch
 * reports it so the form can mark those IPs red.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The thread-dump page of the cluster: a filter form (microservice, instance IP, thread type,
 * active threads only, keywords to contain and to exclude), the deadlocks, and the threads of the
 * chosen nodes sorted by running time, each with its request, current methods and stack. With
 * ajaxAppName it answers the IPs of that microservice instead. It also holds the helpers the other
 * thread pages share: fetching node dumps and rendering threads.
 */
public class NewThreadDumpHandler extends AbstractHttpHandler {
    private static final Log logger = LogFactory.getLog(NewThreadDumpHandler.class);
    /**
     * Seconds, from monitor.proxy.readtimeout with a default of 10, multiplied by 1000 at the
     * call. It is parsed once at class load, so a non-numeric value fails class initialization.
     */
    private static final int READ_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10"));
    /**
     * Seconds, from monitor.proxy.connecttimeout with a default of 5, likewise converted to
     * milliseconds at the call.
     */
    private static final int CONNECTION_TIME_OUT = Integer.parseInt(System.getProperty("monitor.proxy.connecttimeout", "5"));
    /**
     * Four dot-separated groups of one to three digits, a colon and one to five digits. Group 1,
     * the IP, goes into the link, and the whole match is the link text; the numbers' ranges are
     * not checked.
     */
    private static final Pattern IP_PORT = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d{1,5})");
    /**
     * Frames with index 0 to 9 are shown, and from index 10 on the frames go into the folded div.
     */
    private static final int SHOWN_FRAMES = 10;
    /**
     * Thread name prefix of the web request threads, used as a thread-type filter value in the
     * form.
     */
    private static final String WEBTHREAD_NAME_PREFIX = "http-request-pool";
    /**
     * Two thread names joined by a comma and sent as one threadname filter value, in the same way
     * as "RpcRequest,http-request-pool" below.
     */
    private static final String MQ_THREADS = "MQConsumerChannelMonitor,RabbitMqAsyncConsumer";

    /**
     * IPs of the nodes whose dump failed in the last page.
     */
    private static volatile Set<String> exceptionIps = Collections.emptySet();

    /**
     * line1, line2 and line3 style the thread title, section headers and detail rows that
     * threadToHTML writes. review1 styles the ip:port links from replaceLinkIpPort, and go-top is
     * the fixed button block at the end of the page.
     */
    static final String CSS = "<style>body{font-family:'Helvetica Neue';} .line1{color:black;font-weight:bold;font-size:15px;}"
            + " .line2{color:#409eff;font-weight:bold;font-size:14px;} .line3{color:black;font-size:14px;line-height:23px;}"
            + " .review:link,.review1:link{color:#409eff;} .review:hover,.review1:hover{color:#8f31a7;}"
            + " .go-top{position:fixed;bottom:20px;right:20px;} .go-top a{display:block;text-decoration:none;color:white;"
            + "background-color:#409eff;padding:5px;border-radius:5px;margin-top:2px;}"
            + " table{border-collapse:collapse;} td,th{border:1px solid #ccc;padding:4px 8px;text-align:left;}</style>";

    /**
     * ajaxGet calls back only on status 202, the status sendHtml always uses. getIP keeps only the
     * first option, "*", then adds the microservice's IPs and colors failed ones red. toggle and
     * toggleAll switch the folded stack divs hide<id> and their links more<id>. toggleAll finds
     * the divs by the name "hide" and gets each link id by dropping the four-character "hide"
     * prefix. getRemote loads the remote-thread fragment into a div. script() replaces @%0% and
     * @%1% with the localized Collapse and Expand texts.
     */
    private static final String SCRIPT = "<script>\n"
            + "function ajaxGet(url, callback) {\n"
            + "    var xhr = new XMLHttpRequest();\n"
            + "    xhr.open('GET', url, true);\n"
            + "    xhr.onreadystatechange = function () { if (xhr.readyState === 4 && xhr.status === 202) { callback(xhr.responseText); } };\n"
            + "    xhr.send();\n"
            + "}\n"
            + "function getIP(appName) {\n"
            + "    ajaxGet('./newthreaddump?ajaxAppName=' + encodeURIComponent(appName), function (response) {\n"
            + "        var ipNode = document.getElementById('ip');\n"
            + "        var reply = JSON.parse(response);\n"
            + "        ipNode.options.length = 1;\n"
            + "        for (var i = 0; i < reply.ips.length; i++) {\n"
            + "            var option = document.createElement('option');\n"
            + "            option.appendChild(document.createTextNode(reply.ips[i]));\n"
            + "            if (reply.exceptionIps.indexOf(reply.ips[i]) >= 0) { option.style.color = 'red'; }\n"
            + "            ipNode.appendChild(option);\n"
            + "        }\n"
            + "    });\n"
            + "}\n"
            + "function toggle(id) {\n"
            + "    var hide = document.getElementById('hide' + id);\n"
            + "    var more = document.getElementById('more' + id);\n"
            + "    var open = hide.style.display === 'none';\n"
            + "    hide.style.display = open ? 'block' : 'none';\n"
            + "    more.innerHTML = open ? '@%0%' : '@%1%';\n"
            + "}\n"
            + "function toggleAll(open) {\n"
            + "    var nodes = document.getElementsByName('hide');\n"
            + "    for (var i = 0; i < nodes.length; i++) {\n"
            + "        nodes[i].style.display = open ? 'block' : 'none';\n"
            + "        document.getElementById('more' + nodes[i].id.substring(4)).innerHTML = open ? '@%0%' : '@%1%';\n"
            + "    }\n"
            + "}\n"
            + "function getRemote(id, traceId, ipAndPort) {\n"
            + "    ajaxGet('./newremotethreaddump?traceId=' + encodeURIComponent(traceId) + '&ipAndPort=' + encodeURIComponent(ipAndPort),\n"
            + "        function (response) { document.getElementById(id).innerHTML = response; });\n"
            + "}\n"
            + "</script>";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        // Fetched once and used both to select nodes and to fill the form's select lists.
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        String ajaxAppName = params.get("ajaxAppName");
        // The ajax branch fetches no dumps and leaves exceptionIps unchanged, so it reports the
        // failures of the last full page load; "*" returns the IPs of all nodes.
        if (StringUtils.isNotEmpty(ajaxAppName)) {
            Set<String> ips = new LinkedHashSet<>();
            for (NodeInfo nodeInfo : nodeInfoList) {
                if ("*".equals(ajaxAppName) || ajaxAppName.equals(nodeInfo.getAppName())) {
                    ips.add(nodeInfo.getIp());
                }
            }
            // JSON built by hand around two serialized sets, e.g.
            // {"ips":["a","b"],"exceptionIps":["b"]}, and sent through sendHtml like the page.
            sendHtml(exchange, "{\"ips\":" + JSONUtils.toString(ips) + ",\"exceptionIps\":" + JSONUtils.toString(exceptionIps) + "}");
            return;
        }
        // The defaults select all microservices, all IPs and all thread types, with no keywords.
        String appName = valueOr(params.get("appname"), "*");
        String ip = valueOr(params.get("ip"), "*");
        String threadName = valueOr(params.get("threadname"), "");
        // The checkbox sends "true"; "on", which browsers send for a checkbox without a value, is
        // accepted as well.
        boolean live = "true".equals(params.get("live")) || "on".equals(params.get("live"));
        String key = valueOr(params.get("key"), "");
        String excludeKey = valueOr(params.get("excludeKey"), "");

        List<NodeInfo> selected = new ArrayList<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            // A specific IP wins over the microservice: with ip set, nodes match by IP alone,
            // whatever appname says. With ip "*", nodes match by appname, or all nodes match when
            // appname is "*" too.
            if ("*".equals(ip) ? "*".equals(appName) || appName.equals(nodeInfo.getAppName()) : ip.equals(nodeInfo.getIp())) {
                selected.add(nodeInfo);
            }
        }
        // Every filter value is URL-encoded, and live is sent as "true" or "false".
        String query = "live=" + live + "&threadname=" + encode(threadName) + "&key=" + encode(key) + "&excludeKey=" + encode(excludeKey);
        // Collects the IPs whose fetch failed; the form marks them red on this page, and the set
        // is then published as exceptionIps.
        Set<String> failed = ConcurrentHashMap.newKeySet();
        Map<NodeInfo, AllThreadDumpInfo> dumps = fetchDumps(selected, nodeInfo -> query, failed, exchange);
        // Replaces the previous page's set as a whole; the field is volatile, so an ajax request
        // on another thread sees the new set.
        exceptionIps = failed;

        List<String> deadLocks = new ArrayList<>();
        List<ThreadDumpInfo> threads = new ArrayList<>();
        dumps.values().forEach(dump -> {
            // A dump may carry no deadlock list, and it is skipped then.
            if (dump.getDeadLockList() != null) {
                deadLocks.addAll(dump.getDeadLockList());
            }
            threads.addAll(dump.getThreadDumpInfoList());
        });
        // The sort runs after the merge, so threads are ordered across all nodes and not node by
        // node.
        sortByDuration(threads);

        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(title).append("</title>")
                .append(CSS).append(script()).append("</head><body><center><h2>").append(title).append("</h2></center>")
                .append(form(nodeInfoList, appName, ip, threadName, live, key, excludeKey, failed));
        if (!deadLocks.isEmpty()) {
            // Deadlocks are shown first, ahead of the thread list, under a red warning line.
            html.append("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
            deadLocks.forEach(html::append);
        }
        // For an empty result only the message is shown, and the loop below then adds nothing.
        if (threads.isEmpty()) {
            html.append("<h2>").append(LangRes.get("NewThreadDumpHandler_45", "No data available")).append("</h2>");
        }
        int index = 1;
        for (ThreadDumpInfo thread : threads) {
            // The running number serves both as the visible prefix "1. " and as the id of the
            // thread's fold and remote divs, so those ids are unique within the page.
            html.append(threadToHTML(thread, index + ". ", String.valueOf(index)));
            index++;
        }
        // The fixed block holds a back-to-top link and two buttons that call toggleAll to open or
        // close every folded stack.
        html.append("<div class=\"go-top\"><a href=\"#\">").append(LangRes.get("NewThreadDumpHandler_23", "Back to top"))
                .append("</a><a href=\"javascript:void(0)\" onclick=\"toggleAll(true)\">").append(LangRes.get("NewThreadDumpHandler_24", "Expand All"))
                .append("</a><a href=\"javascript:void(0)\" onclick=\"toggleAll(false)\">").append(LangRes.get("NewThreadDumpHandler_25", "Collapse All"))
                .append("</a></div></body></html>");
        sendHtml(exchange, html.toString());
    }

    private String form(List<NodeInfo> nodeInfoList, String appName, String ip, String threadName, boolean live, String key,
                        String excludeKey, Set<String> failed) {
        // appNames lists every microservice, while ips holds only the IPs of the chosen one, or of
        // all nodes for "*".
        Set<String> appNames = new LinkedHashSet<>();
        Set<String> ips = new LinkedHashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNames.add(nodeInfo.getAppName());
            if ("*".equals(appName) || appName.equals(nodeInfo.getAppName())) {
                ips.add(nodeInfo.getIp());
            }
        }
        // Submits by GET to this same page, so the chosen filters come back as query parameters;
        // changing the microservice calls getIP to reload the IP options without a submit.
        StringBuilder form = new StringBuilder("<form method=\"get\" action=\"./newthreaddump\">")
                .append(LangRes.get("NewThreadDumpHandler_8", "Microservices")).append(": <select name=\"appname\" onchange=\"getIP(this.value)\">")
                .append(option("*", "*", appName));
        appNames.forEach(name -> form.append(option(name, name, appName)));
        form.append("</select>&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_9", "Instance IP"))
                .append(": <select id=\"ip\" name=\"ip\">").append(option("*", "*", ip));
        for (String nodeIp : ips) {
            // IPs that failed in this load are colored red by inserting a style attribute into the
            // option tag.
            form.append(failed.contains(nodeIp) ? option(nodeIp, nodeIp, ip).replace("<option ", "<option style=\"color: red\" ") : option(nodeIp, nodeIp, ip));
        }
        // Each thread-type value is a name filter, and the last one combines two filters with a
        // comma. key and excludeKey are HTML-escaped back into their inputs, so a quote in them
        // stays inside the value attribute.
        form.append("</select>&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_7", "Thread Type")).append(": <select name=\"threadname\">")
                .append(option("", LangRes.get("NewThreadDumpHandler_32", "All Thread"), threadName))
                .append(option(WEBTHREAD_NAME_PREFIX, LangRes.get("NewThreadDumpHandler_34", "All WEB Thread"), threadName))
                .append(option("RpcRequest", LangRes.get("NewThreadDumpHandler_36", "All Service Thread"), threadName))
                .append(option(MQ_THREADS, LangRes.get("NewThreadDumpHandler_38", "All MQ Consumer Thread"), threadName))
                .append(option("RpcRequest," + WEBTHREAD_NAME_PREFIX, LangRes.get("NewThreadDumpHandler_40", "All WEB and Service Thread"), threadName))
                .append("</select>&nbsp;&nbsp;<label><input type=\"checkbox\" name=\"live\" value=\"true\"").append(live ? " checked" : "").append(">")
                .append(LangRes.get("NewThreadDumpHandler_33", "All Active Thread")).append("</label>&nbsp;&nbsp;")
                .append(LangRes.get("NewThreadDumpHandler_5", "Contains Keyword")).append(": <input type=\"text\" name=\"key\" value=\"")
                .append(escapeHtml(key)).append("\">&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_6", "Excludes Keyword"))
                .append(": <input type=\"text\" name=\"excludeKey\" value=\"").append(escapeHtml(excludeKey))
                .append("\">&nbsp;&nbsp;<input type=\"submit\" value=\"").append(LangRes.get("NewThreadDumpHandler_4", "Query"))
                .append("\"></form><br>");
        return form.toString();
    }

    private static String option(String value, String label, String chosen) {
        // An option is selected only when its value equals the current choice exactly; both the
        // value and the label are escaped.
        return "<option value=\"" + escapeHtml(value) + "\"" + (value.equals(chosen) ? " selected" : "") + ">" + escapeHtml(label) + "</option>";
    }

    private static String script() {
        // The placeholders are filled on every request, so the labels follow what LangRes gives at
        // that time.
        return SCRIPT.replace("@%0%", LangRes.get("NewThreadDumpHandler_21", "Collapse"))
                .replace("@%1%", LangRes.get("NewThreadDumpHandler_22", "Expand"));
    }

    /**
     * The dumps of the nodes, in node order, each fetched (four at a time) from the node's
     * /monitor/eye/newthreaddumpproxy with its appname and ip and the given further query. A node
     * that fails is left out and its IP added to failedIps.
     */
    static Map<NodeInfo, AllThreadDumpInfo> fetchDumps(List<NodeInfo> nodes, Function<NodeInfo, String> query,
                                                       Set<String> failedIps, HttpExchange exchange) {
        // A LinkedHashMap keeps the node order, so the result follows the input order even though
        // the requests finish in any order.
        Map<NodeInfo, Future<AllThreadDumpInfo>> futures = new LinkedHashMap<>();
        // A new pool per call caps the parallel requests at four, and the finally block shuts it
        // down.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            for (NodeInfo nodeInfo : nodes) {
                futures.put(nodeInfo, executor.submit(() -> {
                    // The task runs on a pool thread, so it sets the language context from the
                    // exchange itself.
                    LangContext.setLangContext(exchange);
                    // For node app "svc" at ip "h1" with query "live=false&...", the URL is the
                    // node's monitor address followed by
                    // /monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname=svc&ip=h1&live=false&...
                    String url = nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname="
                            + encode(nodeInfo.getAppName()) + "&ip=" + encode(nodeInfo.getIp()) + "&" + query.apply(nodeInfo);
                    Map<String, String> header = new HashMap<>();
                    header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
                    // The timeouts are converted from seconds to milliseconds, and the reply's
                    // JSON is cast to AllThreadDumpInfo.
                    return JSONUtils.cast(HttpClients.get(url, header, CONNECTION_TIME_OUT * 1000, READ_TIME_OUT * 1000), AllThreadDumpInfo.class);
                }));
            }
            Map<NodeInfo, AllThreadDumpInfo> dumps = new LinkedHashMap<>();
            // Waits on each future in node order on the caller's thread. future.get has no
            // timeout, so only the HTTP timeouts bound the wait.
            futures.forEach((nodeInfo, future) -> {
                try {
                    dumps.put(nodeInfo, future.get());
                } catch (Exception e) {
                    // Any failure, such as a refused connection, a timeout or a reply that cannot
                    // be cast, arrives here. The node is left out of the result and its IP is
                    // recorded, so one bad node does not fail the page.
                    failedIps.add(nodeInfo.getIp());
                    logger.error("Getting the thread dump of " + nodeInfo.getIp() + " failed: " + e.getMessage(), e);
                }
            });
            return dumps;
        } finally {
            // shutdown lets running tasks finish but takes no new ones; on the normal path every
            // future has already been waited for.
            executor.shutdown();
        }
    }

    /**
     * Longest running first; threads without a running time last.
     */
    static void sortByDuration(List<ThreadDumpInfo> threads) {
        threads.sort((o1, o2) -> {
            // A null or empty duration counts as none.
            boolean none1 = StringUtils.isEmpty(o1.getDuration());
            boolean none2 = StringUtils.isEmpty(o2.getDuration());
            if (none1 || none2) {
                // Boolean.compare puts false before true, so a thread with a duration sorts before
                // one without, and two threads without a duration compare as equal.
                return Boolean.compare(none1, none2);
            }
            // Comparing o2 with o1 gives descending order, e.g. durations 500, 3000 and none sort
            // as 3000, 500, none.
            return Long.compare(Long.parseLong(o2.getDuration()), Long.parseLong(o1.getDuration()));
        });
    }

    /**
     * One thread as HTML: its name and state, its request, trace statistics, current methods and
     * stack (the first frames shown, the rest folded under the id).
     */
    static String threadToHTML(ThreadDumpInfo thread, String prefix, String id) {
        // Opening tag of a detail row; every use is closed by a "</div>" appended after it.
        String indent = "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        // The prefix is escaped together with the name; the callers pass "1. " for page threads
        // and "-> " for remote hops.
        StringBuilder html = new StringBuilder("<div class=\"line1\">").append(escapeHtml(prefix + thread.getShowThreadName()))
                .append(" [").append(escapeHtml(thread.getThreadState())).append("]</div>")
                .append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("NewThreadDumpHandler_10", "Thread Information")).append("]</div>")
                .append(indent).append(LangRes.get("NewThreadDumpHandler_9", "Instance IP")).append(": ").append(escapeHtml(thread.getIp()))
                .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_8", "Microservices")).append(": ").append(escapeHtml(thread.getAppName()))
                .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_51", "Thread ID")).append(": ").append(thread.getThreadId());
        // Start time and running time appear only when a start time is present.
        if (StringUtils.isNotEmpty(thread.getStartTime())) {
            html.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_1", "Startup Time")).append(": ")
                    .append(escapeHtml(thread.getStartTime())).append(",&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_2", "Already Running"))
                    .append(": ").append(convertMillisToTimeFormat(thread.getDuration()));
        }
        // Each request field is added only when it is not empty, all inside the detail row opened
        // above, which the "</div>" that follows closes.
        appendField(html, "TraceId", thread.getTraceId());
        appendField(html, "URL", thread.getClientUrl());
        appendField(html, "UserName", thread.getUserName());
        appendField(html, "TenantId", thread.getTenantId());
        appendField(html, "FormId", thread.getFormId());
        appendField(html, "Action", thread.getAction());
        html.append("</div>");
        List<TraceStatistics.ThreadTraceStat> stats = thread.getThreadTraceStatList();
        // One row per trace statistic type, with the number of runs and the total and average
        // durations, both formatted as h/m/s/ms.
        if (stats != null && !stats.isEmpty()) {
            html.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_5", "Thread Statistics")).append("]</div>");
            for (TraceStatistics.ThreadTraceStat stat : stats) {
                html.append(indent).append(escapeHtml(stat.getType())).append(": ").append(LangRes.get("NewThreadDumpHandler_1", "Number of Executions"))
                        .append(": ").append(stat.getExecCount()).append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_2", "Total Time"))
                        .append(": ").append(convertMillisToTimeFormat(String.valueOf(stat.getTotalDuration()))).append(",&nbsp;&nbsp;")
                        .append(LangRes.get("NewThreadDumpHandler_3", "Average Time")).append(": ")
                        .append(convertMillisToTimeFormat(String.valueOf(stat.getAvgDuration()))).append("</div>");
            }
        }
        List<ThreadInfo.MemSpanInfo> spans = thread.getMemSpanInfoList();
        if (spans != null) {
            for (ThreadInfo.MemSpanInfo span : spans) {
                // Each span gets its own "Current Method" section. The method text is escaped
                // first and only then are ip:port patterns turned into links, so the inserted link
                // markup itself is not escaped.
                html.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_7", "Current Method")).append("]</div>")
                        .append(indent).append(LangRes.get("ThreadDumpHandler_8", "Start Time")).append(": ").append(escapeHtml(span.getMethodStartTime()))
                        .append(",&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_9", "Executed")).append(": ")
                        .append(convertMillisToTimeFormat(span.getMethodDuration())).append("</div>")
                        .append(indent).append(LangRes.get("ThreadDumpHandler_11", "Executing Method")).append(": ")
                        .append(replaceLinkIpPort(escapeHtml(span.getExecuteMethod()))).append("</div>");
                // Each detail is a key and value row, with the value linked in the same way as the
                // method.
                if (span.getDetails() != null) {
                    for (KeyValueEntity detail : span.getDetails()) {
                        html.append(indent).append("[").append(escapeHtml(detail.getKey())).append("]: ")
                                .append(replaceLinkIpPort(escapeHtml(detail.getValue()))).append("</div>");
                    }
                }
            }
        }
        List<String> stack = thread.getStackTraceInfoList();
        if (stack != null && !stack.isEmpty()) {
            html.append("<div class=\"line2\">&nbsp;&nbsp;[").append(LangRes.get("ThreadDumpHandler_12", "Thread Stack")).append("]</div>");
            for (int i = 0; i < stack.size(); i++) {
                // When the loop reaches index 10, it opens the hidden div hide<id>, which then
                // holds every later frame.
                if (i == SHOWN_FRAMES) {
                    html.append("<div id=\"hide").append(id).append("\" name=\"hide\" style=\"display: none\">");
                }
                html.append(indent).append("at ").append(escapeHtml(stack.get(i))).append("</div>");
            }
            // The hidden div is closed and the Expand link more<id> added only when the loop
            // opened that div. For example, 12 frames show 10 and fold 2, while exactly 10 frames
            // get no link.
            if (stack.size() > SHOWN_FRAMES) {
                html.append("</div>").append(indent).append("<a id=\"more").append(id).append("\" href=\"javascript:void(0);\" onclick=\"toggle('")
                        .append(id).append("')\">").append(LangRes.get("NewThreadDumpHandler_22", "Expand")).append("</a></div>");
            }
        }
        // A thread with an outgoing call gets an empty div remote<id> and an inline script that
        // calls getRemote to fill it. The values are JavaScript-escaped for the string literals
        // and then HTML-escaped for the page around them.
        if (StringUtils.isNotEmpty(thread.getRemoteIPAndPort())) {
            String remoteId = "remote" + id;
            html.append("<div id=\"").append(remoteId).append("\"></div><script>getRemote('").append(remoteId).append("','")
                    .append(escapeHtml(StringEscapeUtils.escapeJavaScript(thread.getTraceId()))).append("','")
                    .append(escapeHtml(StringEscapeUtils.escapeJavaScript(thread.getRemoteIPAndPort()))).append("')</script>");
        }
        // A trailing <br> separates consecutive threads.
        return html.append("<br>").toString();
    }

    private static void appendField(StringBuilder html, String name, String value) {
        // Adds a "<br>name: value" line to the current detail row, and nothing for an empty value.
        if (StringUtils.isNotEmpty(value)) {
            html.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(name).append(": ").append(escapeHtml(value));
        }
    }

    /**
     * Milliseconds as hours, minutes, seconds and milliseconds, e.g. "3723004" gives
     * "1h 2m 3s 4ms"; leading zero units are left out. A value that is not a number is given back
     * as it is, null as "".
     */
    public static String convertMillisToTimeFormat(String millis) {
        if (StringUtils.isEmpty(millis)) {
            return "";
        }
        long ms;
        try {
            // The text is trimmed first, so " 42 " parses as 42 and gives "42ms".
            ms = Long.parseLong(millis.trim());
        } catch (NumberFormatException e) {
            return millis;
        }
        // Hours are not folded into days, so 90000000 gives "25h 0m 0s 0ms".
        long hours = ms / 3_600_000;
        long minutes = ms % 3_600_000 / 60_000;
        long seconds = ms % 60_000 / 1000;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("h ");
        }
        // Once a larger unit is shown, the smaller ones print even when zero, e.g. 3600000 gives
        // "1h 0m 0s 0ms" and 1500 gives "1s 500ms".
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("m ");
        }
        if (hours > 0 || minutes > 0 || seconds > 0) {
            text.append(seconds).append("s ");
        }
        // Milliseconds always print, so 0 gives "0ms".
        return text.append(ms % 1000).append("ms").toString();
    }

    /**
     * Each ip:port in the (HTML) text becomes a link to the thread page of that IP.
     */
    public static String replaceLinkIpPort(String html) {
        if (html == null) {
            // Null stays null here, unlike escapeHtml, which turns null into "".
            return null;
        }
        Matcher matcher = IP_PORT.matcher(html);
        // appendReplacement and appendTail copy the text between matches into this buffer, with
        // each match replaced by its link.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // The link opens, in a new tab, the thread page for that IP across all microservices
            // with an empty keyword; "&amp;" is used because the href sits inside HTML.
            String link = "<a class=\"review1\" href=\"./ShowThreadDumpInfo?appname=*&amp;ip=" + matcher.group(1)
                    + "&amp;key=\" target=_blank>" + matcher.group() + "</a>";
            // quoteReplacement keeps any "$" or "\" in the link from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(link));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static String escapeHtml(String text) {
        // Null becomes "", so callers can pass absent fields directly.
        if (text == null) {
            return "";
        }
        // "&" is replaced first, so the entities added for the other characters are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String encode(String value) {
        try {
            // Null is encoded as "", and URLEncoder turns spaces into "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String valueOr(String value, String defaultValue) {
        // Only null is replaced; an empty parameter stays empty, so "?ip=" matches no node, not
        // all nodes.
        return value == null ? defaultValue : value;
    }

    static void sendHtml(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // Every reply, the HTML page and the ajax JSON alike, goes out as 202 with a byte-accurate
        // length, which is the status the page's ajaxGet waits for.
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
