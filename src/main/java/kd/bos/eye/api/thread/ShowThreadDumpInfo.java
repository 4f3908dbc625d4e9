/*
 * Serves an HTML page that gathers thread dumps from cluster nodes and shows them as one list.
 * handle0 reads appname, ip and key from the query and narrows the node list.
 * asynGetAllThreadDumpInfoList then fetches each node's JSON over HTTP on a small pool, parses it
 * and adds log and call-chain links to thread names. All threads are flattened, sorted by
 * descending duration and rendered under a header that carries the CSS and page script. The static
 * EXCEPTION_NODES holds the IPs that failed in the latest fetch, and the instance fields hold the
 * current request's parameters, so handle0 sets both before any render method reads them.
 */
package kd.bos.eye.api.thread;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.StringFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangUtil;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * HTTP handler whose entry point is handle0. One request either answers the IP drop-down with JSON
 * (ajaxAppName present) or builds the whole page. The appName, ip and key fields are overwritten
 * on every page request before rendering reads them.
 */
public class ShowThreadDumpInfo extends AbstractHttpHandler {

    /**
     * Header name sent with every outgoing node request in getThreadDumpInfoJsonFromUrl, paired
     * with PROXY_HEADER_VALUE, so the receiving monitor endpoint can see that the call comes from
     * this monitor itself.
     */
    private static final String PROXY_HEADER_KEY = EyeProxyHandler.PROXY_HEADER_KEY;

    private static final Log logger = LogFactory.getLog(ShowThreadDumpInfo.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * 请求头中自访问的标识
     */
    private static final String PROXY_HEADER_VALUE = EyeProxyHandler.PROXY_HEADER_VALUE;

    /** 调用远程接口的时候，客户端到服务端读数据的时延长一些，单位秒 */
    private static final int READ_TIME_OUT = Integer
            .parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    /**
     * Holds at most one element: the set of node IPs whose fetch or parse failed during the most
     * recent page query. asynGetAllThreadDumpInfoList adds the set on the first query and replaces
     * index 0 on later ones. ajaxDropDownHandle checks isEmpty before reading index 0, while
     * titleToHTML reads it directly. That read is valid because handle0 always runs the fetch
     * first, and the fetch publishes a set even when no node is selected. Copy-on-write lets
     * another request read the list while a new set is being installed.
     */
    private static final List<Set<String>> EXCEPTION_NODES = new CopyOnWriteArrayList<>();

    /**
     * 当前查询选择的appName，*表示全部
     */
    private String appNameParam = "";
    /**
     * 当前查询选择的ip，*表示全部
     */
    private String ipParam = "";

    /**
     * Chooses which option getThreadTypeSelectHTML marks as selected. The switch there has cases 6
     * to 11 and 13 to 15 only, so the starting value 12 falls to the default branch, which marks
     * "All Thread".
     */
    private int selected = 12;

    /**
     * Set in handle0 from the "key" query value after cleanXss. It stays null when the parameter
     * is missing, because params.get returns null and cleanXss returns empty input unchanged. The
     * no-data view prints it as its first line.
     */
    private String keyParam = "";

    /**
     * Substring that identifies web request threads. addOperateToThreadName tests it against the
     * lower-cased thread name, so "HTTP-Request-Pool-3" also matches. The thread-type options
     * reuse it as a threadname filter value.
     */
    private static final String WEBTHREAD_NAME_PREFIX = "http-request-pool";

    /**
     * Styles for the classes used by the generated markup: modal and close for the method-argument
     * pop-up, go-top for the floating links, search for the buttons, review and review1 for the
     * links, and line1 to line3 for the title, section and detail lines of each thread block.
     * titleToHTML emits it once at the top of the page.
     */
    String CSS_showthread = "<style>\n" + "    .modal {\n" + "        display: none;\n" + "        position: fixed;\n"
            + "        z-index: 1;\n" + "        padding-top: 100px;\n" + "        left: 0;\n" + "        top: 0;\n"
            + "        width: 100%;\n" + "        height: 100%;\n" + "        overflow: auto;\n"
            + "        background-color: rgb(0,0,0);\n" + "        background-color: rgba(0,0,0,0.4);\n" + "    }\n"
            + "    .modal-content {\n" + "        background-color: #fefefe;\n" + "        margin: auto;\n"
            + "        padding: 20px;\n" + "        border: 1px solid #888;\n" + "        width: 60%;\n" + "    }\n"
            + "    .close {\n" + "        color: #aaaaaa;\n" + "        float: right;\n" + "        font-size: 28px;\n"
            + "        font-weight: bold;\n" + "    }\n" + "    .close:hover,\n" + "    .close:focus {\n"
            + "        color: #000;\n" + "        text-decoration: none;\n" + "        cursor: pointer;\n" + "    }\n"
            + "    .go-top {\n" + "        position: fixed;\n" + "        bottom: 20px;\n" + "        right: 20px;\n"
            + "    }  \n" + "    .go-top a {\n" + "        display: block;\n" + "        text-decoration: none;\n"
            + "        color: white;\n" + "        background-color: #409eff;\n"
            + "        border: 1px solid #ccc;\n" + "        padding: 5px 5px;\n" + "        border-radius: 5px;\n"
            + "        letter-spacing: 2px;\n"
            + "    }    .go-top a:hover {\n" + "        color: white;\n"
            + "        background-color:#66b1ff;\n"
            + "        box-shadow: 0 2px 2px 0 rgba(0,0,0,0.24),0 5px 5px 0 rgba(0,0,0,0.19);\n" + "    }  \n"
            + "    .search {\n" + "        color: white;\n" + "        background-color:#409eff;\n"
            + "        border-radius:4px;\n" + "        border: 1px solid #409eff;\n" + "    }  \n"
            + "    .search:hover {\n" + "        color: white;\n" + "        background-color:#66b1ff;\n"
            + "        border-radius:4px;\n" + "        border: 1px solid #66b1ff;\n" + "    }  \n"
            + "    .review:link {\n" + "        color: #409eff;\n" + "    }  \n" + "    .review:visited {\n"
            + "        color: #8f31a7;\n" + "    }  \n" + "    .review:hover {\n" + "        color: #8f31a7;\n"
            + "    }  \n" + "    .review:active {\n" + "        color: red;\n" + "    }  \n"
            + "    .review1:link {\n" + "        color: #409eff;\n" + "    }  \n"
            + "    .review1:visited {\n" + "        color: #409eff;\n" + "    }  \n"
            + "    .review1:hover {\n" + "        color: #8f31a7;\n" + "    }  \n" + "    .review1:active {\n"
            + "        color: red;\n" + "    }  \n" + "    .line1 {\n" + "        color: black;\n"
            + "        font-weight:bold;\n" + "        font-size:15px;\n"
            + "    }  \n" + "    .line2 {\n" + "        color: #409eff;\n" + "        font-weight:bold;\n"
            + "        font-size:14px;\n" + "    }  \n" + "    .line3 {\n" + "        color: black;\n"
            + "        font-weight:350;\n" + "        font-size:14px;\n" + "        line-height: 23px;\n" + "    }  \n"
            + "</style>";
    /**
     * Page script template. @%0% and @%1% are filled by getLocalScript with the collapse and
     * expand labels. getIP calls this handler with ajaxAppName, and handle0 sends that request to
     * ajaxDropDownHandle; failed IPs are coloured red. ajaxGet calls back only on status 202, the
     * status sendResponse always sends. showMore and showLess pair an element whose id starts with
     * four characters with the element "hide" + the rest of that id. getRemote fills the div
     * created for remote threads in threadDumpInfoListToHTML. openModal expects the id, id-modal
     * and id-span naming built in getFormatMemSpanInfo.
     */
    private static final String SCRIPT =
            "<script>\n" + "    function getIP(appName) {\n" + "        var url = \"./newthreaddump?ajaxAppName=\" + appName;\n"
                    + "        ajaxGet(url, function (response) {\n" + "            var ipNode = document.getElementById(\"ip\");\n"
                    + "            ipNode.options.length = 1;\n" + "            ipJSON = JSON.parse(response);\n"
                    + "            var ipList = ipJSON.ips;\n" + "            var exceptionIpList = ipJSON.exceptionIps;\n"
                    + "            for (var i = 0; i < ipList.length; i++) {\n"
                    + "                var textNode = document.createTextNode(ipList[i]);\n"
                    + "                var optionNode = document.createElement(\"option\");\n"
                    + "                if (isExceptionIp(ipList[i], exceptionIpList)) {\n"
                    + "                    optionNode.style.color = \"red\";\n" + "                }\n"
                    + "                optionNode.appendChild(textNode);\n" + "                ipNode.appendChild(optionNode);\n"
                    + "            }\n" + "        });\n" + "\n" + "        function isExceptionIp(ip, exceptionIpList) {\n"
                    + "            var flag = false;\n" + "            for (var i = 0; i < exceptionIpList.length; i++) {\n"
                    + "                if (ip === exceptionIpList[i]) {\n" + "                    flag = true;\n"
                    + "                    break;\n" + "                }\n" + "            }\n" + "            return flag;\n"
                    + "        }\n" + "    }\n" + "    function ajaxGet(url, callback) {\n"
                    + "        var xhr = new XMLHttpRequest();\n" + "        xhr.open('GET', url, true);\n"
                    + "        xhr.send();\n" + "        xhr.onreadystatechange = function () {\n"
                    + "            if (xhr.readyState === 4 && xhr.status === 202) {\n" + "                callback(xhr.responseText);\n"
                    + "            }\n" + "        }\n" + "    }\n" + "function showMore(id) {\n"
                    + "    var hide = \"hide\" + id.substring(4)\n" + "    var more = document.getElementById(id)\n"
                    + "    document.getElementById(hide).style.display = \"block\"\n"
                    + "    more.innerHTML = \"@%0%\";\n" + "    more.href = \"javascript:void(0);\"\n"
                    + "    more.setAttribute(\"onclick\", \"showLess(id)\")\n"
                    + "    more.setAttribute(\"name\", \"less\")\n" + "}\n" + "function showLess(id) {\n"
                    + "    var hide = \"hide\" + id.substring(4)\n" + "    var less = document.getElementById(id)\n"

                    + "    document.getElementById(hide).style.display = \"none\";\n"
                    + "    less.innerHTML = \"@%1%\";\n" + "    less.href = \"javascript:void(0);\"\n"
                    + "    less.setAttribute(\"onclick\", \"showMore(id)\")\n"
                    + "    less.setAttribute(\"name\", \"more\")\n" + "}\n" + "function showAllMore() {\n"
                    + "    var nodeList = document.getElementsByName(\"hide\")\n"
                    + "    var moreNodeList = document.getElementsByName(\"more\")\n" + "    var moreList = []\n"
                    + "    for (const more of moreNodeList) {\n" + "        moreList.push(more)\n" + "    }\n"
                    + "    for (const node of nodeList) {\n" + "        node.style.display = \"block\"\n" + "    }\n"
                    + "    for (const more of moreList) {\n" + "        more.innerHTML = \"@%0%\"\n"
                    + "        more.href = \"javascript:void(0);\"\n" + "        more.setAttribute(\"onclick\", \"showLess(id)\")\n"
                    + "        more.setAttribute(\"name\", \"less\")\n" + "    }\n" + "}\n" + "function showAllLess() {\n"
                    + "    var nodeList = document.getElementsByName(\"hide\")\n"
                    + "    var lessNodeList = document.getElementsByName(\"less\")\n" + "    var lessList = []\n"
                    + "    for (const less of lessNodeList) {\n" + "        lessList.push(less)\n" + "    }\n"
                    + "    for (const node of nodeList) {\n" + "        node.style.display = \"none\"\n" + "    }\n"
                    + "    for (const less of lessList) {\n" + "        less.innerHTML = \"@%1%\";\n"
                    + "        less.href = \"javascript:void(0);\"\n" + "        less.setAttribute(\"onclick\", \"showMore(id)\")\n"
                    + "        less.setAttribute(\"name\", \"more\")\n" + "    }\n" + "}"
                    + "function reloadPage(){\n" + "    window.location.reload();\n" + "}"
                    + "function openModal(id) {\n" + "        var modalId = id + \"-modal\";\n"
                    + "        var spanId = id + \"-span\";\n" + "        var modal = document.getElementById(modalId);\n"
                    + "        var span = document.getElementById(spanId);\n" + "\n"
                    + "        modal.style.display = \"block\";\n" + "        span.onclick = function() {\n"
                    + "            modal.style.display = \"none\";\n" + "        }\n"
                    + "        window.onclick = function(event) {\n" + "            if (event.target === modal) {\n"
                    + "                modal.style.display = \"none\";\n" + "            }\n" + "        }\n" + "    }\n"
                    + "function getRemote(id, traceId, ipAndPort){\n" + "    var div = document.getElementById(id);\n"
                    + "    var url = \"./newremotethreaddump?traceId=\" + traceId + \"&ipAndPort=\" + ipAndPort;\n"
                    + "    ajaxGet(url, function (response) {\n" + "        div.innerHTML = response;\n" + "    });\n"
                    + "}"
                    + "</script>";
    /**
     * Floating link block. @%0% to @%2% take the back-to-top, expand-all and collapse-all labels
     * from getLocalFloat. The last two links call showAllMore and showAllLess, defined in SCRIPT,
     * so the script must already be on the page.
     */
    private static final String FLOAT =
            "<div class=\"go-top\">\n" + "    <a href=\"#\">@%0%</a>\n"
                    + "    <a href=\"javascript:void(0)\" onClick=\"showAllMore()\">@%1%</a>\n"
                    + "    <a href=\"javascript:void(0)\" onClick=\"showAllLess()\">@%2%</a>\n" + "</div>";

    /**
     * Placeholder order matters: the first argument fills @%0%, which the script writes after a
     * section is expanded, so it gets the "Collapse" label. The second argument fills @%1%,
     * written after collapsing, so it gets "Expand".
     */
    private static String getLocalScript() {
        String localCollapse = LangRes.get("NewThreadDumpHandler_21","Collapse");
        String localExpand = LangRes.get("NewThreadDumpHandler_22","Expand");
        return StringFormatUtils.format(SCRIPT, localCollapse, localExpand);
    }

    /**
     * Fills FLOAT's three placeholders in the order back to top, expand all, collapse all,
     * matching the order of the links in the template.
     */
    private static String getLocalFloat() {
        String backToTop = LangRes.get("NewThreadDumpHandler_23","Back to top");
        String expandAll = LangRes.get("NewThreadDumpHandler_24","Expand All");
        String collapseAll = LangRes.get("NewThreadDumpHandler_25","Collapse All");
        return StringFormatUtils.format(FLOAT, backToTop, expandAll, collapseAll);
    }

    /**
     * Parses the query, then either answers the IP drop-down or builds the full page. For the
     * page, it narrows the nodes, blocks until every selected node has answered or failed,
     * flattens and sorts the threads, and renders them. The header always uses the unfiltered node
     * list, so the drop-downs still offer every application and IP after a narrowed query.
     * Rendering reads the instance fields and EXCEPTION_NODES, so the parameter assignments and
     * the fetch must come before the HTML is built.
     */
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // 获取所有的节点信息
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();

        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        this.appNameParam = cleanXss(params.getOrDefault("appname", "*"));
        this.ipParam = cleanXss(params.getOrDefault("ip", "*"));
        // The escaped key is used only for display. getAccessUrlOfNodeInfo reads the raw key from
        // the query again when it builds each node's URL.
        this.keyParam = cleanXss(params.get("key"));
        // When present, this request comes from the page script's getIP call and wants JSON rather
        // than a page.
        String ajaxAppName = cleanXss(params.get("ajaxAppName"));
        // requestURI-query-ajaxAppName不为空，则返回ajaxAppName对应的ip
        if (!StringUtils.isEmpty(ajaxAppName)) {
            // Returns before any node is fetched, so a drop-down change reports the failed IPs
            // stored by the previous page query instead of probing the nodes again.
            ajaxDropDownHandle(exchange, ajaxAppName);
            return;
        }
        // 获取相关的nodeInfo
        List<NodeInfo> filterNodeInfoList = getFilteredNodeInfoList(nodeInfoList, this.appNameParam, this.ipParam);
        // 获取所有线程实例信息
        List<AllThreadDumpInfo> allThreadDumpInfoList =
                asynGetAllThreadDumpInfoList(filterNodeInfoList, exchange);
        // 转换成单个线程信息列表并、排序
        List<ThreadDumpInfo> sortedThreadDumpInfoList =
                createSortedThreadDumpInfoList(allThreadDumpInfoList);
        // 创建死锁列表
        createDeadLockList(allThreadDumpInfoList);
        // 转换成显示的内容
        String data = "";
        // createSortedThreadDumpInfoList never returns null; the list is empty when no node was
        // selected, every fetch failed, or the nodes sent no threads. In that case the no-argument
        // renderer prints the query conditions and a no-data message.
        if (sortedThreadDumpInfoList == null || sortedThreadDumpInfoList.isEmpty()) {
            data = "<font face=\"Helvetica Neue\">"
                    + titleToHTML(nodeInfoList)
                    + threadDumpInfoListToHTML() + "</font>";
        } else {
            // The header markup comes first so that the page script, including getRemote, is
            // defined before the inline scripts that the thread blocks emit.
            data = "<font face=\"Helvetica Neue\">"
                    + titleToHTML(nodeInfoList)
                    + threadDumpInfoListToHTML(sortedThreadDumpInfoList)
                    + "</font>";
        }
        // Sent with status 202, which the page's ajaxGet also expects from the drop-down endpoint.
        sendResponse(exchange, data);
    }

    /**
     * Answers the page's getIP call with JSON of the form {"ips": [...], "exceptionIps": [...]}.
     * For "*" it lists every IP in node order. For a named application it uses that application's
     * IPs, and an unknown name gives "[]" because Multimap.get returns an empty collection. A
     * failed send is logged and not rethrown.
     */
    private void ajaxDropDownHandle(HttpExchange exchange, String ajaxAppName) {
        // 获取所有节点信息
        List<NodeInfo> nodeInfoList = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        // appName -> ip
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        // 获取所有ip
        List<String> allIpList = getAllIpList(nodeInfoList);
        // 拼接成JSON返回
        StringBuilder data = new StringBuilder();
        try {
            // ajaxAppName has passed through cleanXss, so it matches an application name only when
            // that name has no escaped characters.
            data.append("{\"ips\": ")
                    .append(ajaxAppName.equals("*") ? JSONUtils.toString(allIpList)
                            : JSONUtils.toString(appNameAndIpMultimap.get(ajaxAppName)))
                    .append(",\"exceptionIps\":")
                    .append(EXCEPTION_NODES.isEmpty() ? "[]" : JSONUtils.toString(EXCEPTION_NODES.get(0)))
                    .append("}");
            sendResponse(exchange, data.toString());
        } catch (IOException e) {
            logger.error("send response is failed.", e);
        }
    }

    /**
     * 查询、筛选获取符合条件的nodeInfo </br>
     * 
     * @param nodeInfoList
     * @param appName
     * @param ip
     * @return 若选择ip不为*,返回该ip对应的nodeInfo </br>
     *         若ip为*且appName为*,返回所有的nodeInfo </br>
     *         若ip为*且appName为实际值,返回appName对应的nodeInfo
     */
    private List<NodeInfo> getFilteredNodeInfoList(List<NodeInfo> nodeInfoList, String appName, String ip) {
        // {appName, [nodeInfo]}
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap =
                createAppNameAndNodeInfoMultimap(nodeInfoList);

        // ip不为* 返回一个nodeInfo
        if (!ip.equals("*")) {
            List<NodeInfo> filteredNodeInfoList = new ArrayList<>(1);
            // getNodeInfoByIp returns the first node with that IP in sorted order, so at most one
            // node is queried even if several share the address.
            NodeInfo nodeInfo = getNodeInfoByIp(ip, nodeInfoList);
            if (nodeInfo != null) {
                filteredNodeInfoList.add(nodeInfo);
            }
            return filteredNodeInfoList;
        }
        // ip为*,appName也为*,返回所有nodeInfo
        if (appName.equals("*")) {
            // Returns the caller's own list instead of a copy; nothing downstream modifies it.
            return nodeInfoList;
        }
        // ip为*,appName不为*,返回appName对应的所有nodeInfo
        return new ArrayList<>(appNameAndNodeInfoMultimap.get(appName));
    }

    /**
     * The body is UTF-8 encoded before the length is set, because sendResponseHeaders needs the
     * byte count, not the character count: a two-character Chinese label takes six bytes. The
     * content type is text/html even for the drop-down JSON, which the page script parses from
     * responseText. Closing the exchange ends the response.
     */
    private void sendResponse(HttpExchange exchange, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * 在带traceId的线程名后追加查看日志链接，WEB线程再追加查看调用链链接
     * 
     * @param allThreadDumpInfo
     * @param nodeInfo
     */
    private void addOperateToThreadName(AllThreadDumpInfo allThreadDumpInfo, NodeInfo nodeInfo) {
        // Runs on a pool thread for each node before that node's result is added to the shared
        // list, so every thread's display name is finished before rendering. The existing name is
        // HTML-escaped first, and the anchor markup appended afterwards is not, so the links stay
        // clickable.
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            threadDumpInfo.setShowThreadName(escapeHtml(threadDumpInfo.getShowThreadName()));
            // Threads without a trace id get only the escaping. With one, every thread gets a
            // log-query link, and web threads also get a call-chain link.
            if (threadDumpInfo.getTraceId() != null) {
                String traceId = escapeHtml(String.valueOf(threadDumpInfo.getTraceId()));
                // Lower-casing the thread name makes the web-thread test case-insensitive; the
                // constant is already lower case.
                if (threadDumpInfo.getThreadName().toLowerCase().contains(WEBTHREAD_NAME_PREFIX)) {
                    // The log link takes the application name and instance id from the node that
                    // was queried, not from the thread, and the trace id from the thread. Both
                    // links open in a new tab.
                    threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                            + " ( <a class=\"review\" href=\"./#/logQuery-new?appName="
                            + escapeHtml(String.valueOf(nodeInfo.getAppName())) + "&instanceId="
                            + escapeHtml(String.valueOf(nodeInfo.getInstanceId())) + "&traceId="
                            + traceId + "\" target=_blank>"
                            + LangRes.get("NewThreadDumpHandler_11","View Log")
                            + "</a> )"
                            + " ( <a class=\"review\" href=\"./#/trace-new?showFoldHeader=false&showFoldIcon=false&traceId="
                            + traceId + "\" target=_blank>"
                            + LangRes.get("NewThreadDumpHandler_13","View Call Chain")
                            + "</a> )");
                } else {
                    // Non-web threads with a trace id get only the log-query link built the same
                    // way.
                    threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                            + " ( <a class=\"review\" href=\"./#/logQuery-new?appName="
                            + escapeHtml(String.valueOf(nodeInfo.getAppName())) + "&instanceId="
                            + escapeHtml(String.valueOf(nodeInfo.getInstanceId())) + "&traceId="
                            + traceId + "\" target=_blank>"
                            + LangRes.get("NewThreadDumpHandler_11","View Log")
                            + "</a> )");
                }
            }
        }

    }

    /**
     * Appends a link that opens this handler in a new window with appname, ip and key set to the
     * thread's own values, so the new page narrows to that thread's node and name. Threads with a
     * null name are left unchanged.
     */
    private void addShowToThreadName(AllThreadDumpInfo allThreadDumpInfo) {
        List<ThreadDumpInfo> threadDumpInfoList = allThreadDumpInfo.getThreadDumpInfoList();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            if (threadDumpInfo.getThreadName() != null) {
                threadDumpInfo.setShowThreadName(threadDumpInfo.getShowThreadName()
                        + " ( <a class=\"review\" href=./ShowThreadDumpInfo?appname="
                        + threadDumpInfo.getAppName() + "&ip=" + threadDumpInfo.getIp() + "&key="
                        + threadDumpInfo.getThreadName() + " target=_blank>"
                        + LangRes.get("NewThreadDumpHandler_14","Open in a New Window to View")
                        + "</a>" + " )");
            }
        }
    }

    /**
     * Merges the threads of every node into one list. Null node results are skipped, although the
     * fetch never adds nulls.
     */
    private List<ThreadDumpInfo> createSortedThreadDumpInfoList(
            List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<ThreadDumpInfo> threadDumpInfoList = new ArrayList<ThreadDumpInfo>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null) {
                threadDumpInfoList.addAll(allThreadDumpInfo.getThreadDumpInfoList());
            }
        }
        // Sorts by duration, longest first, with empty durations last: durations "5000", "", "120"
        // end up as 5000, 120, then the empty one. Non-empty durations must parse as long;
        // otherwise Long.parseLong throws and the page request fails. A null duration would throw
        // on equals.
        threadDumpInfoList.sort((o1, o2) -> {
            if (o1.getDuration().equals("") && o2.getDuration().equals("")) {
                return 0;
            } else if (o1.getDuration().equals("")) {
                return 1;
            } else if (o2.getDuration().equals("")) {
                return -1;
            } else {
                // Arguments are swapped (o2 before o1) to get descending order.
                return Long.compare(Long.parseLong(o2.getDuration()), Long.parseLong(o1.getDuration()));
            }
        });
        return threadDumpInfoList;
    }

    /**
     * Concatenates the deadlock entries of all nodes in result order. Null results and results
     * without a list are skipped, so the result is empty rather than null when no node reported
     * one.
     */
    private List<String> createDeadLockList(List<AllThreadDumpInfo> allThreadDumpInfoList) {
        List<String> deadLockList = new ArrayList<String>();
        for (AllThreadDumpInfo allThreadDumpInfo : allThreadDumpInfoList) {
            if (allThreadDumpInfo != null && allThreadDumpInfo.getDeadLockList() != null) {
                deadLockList.addAll(allThreadDumpInfo.getDeadLockList());
            }
        }
        return deadLockList;
    }

    /**
     * Builds the URL of a node's thread-dump proxy endpoint from its monitor base URL. live is
     * fixed to false and threadname and excludeKey are empty, so the node returns all of its
     * threads, narrowed only by key. The key is the raw query value, not the cleanXss copy, and it
     * is encoded with the application name and IP. The request locale is forwarded as
     * monitor_language when one is found, so the node can answer in the same language.
     */
    private String getAccessUrlOfNodeInfo(HttpExchange exchange, NodeInfo nodeInfo) {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        boolean live = true;
        String threadName = "";
        // Re-parsing the query here keeps this method independent of the instance fields, which a
        // concurrent request may change while the pool thread runs.
        String key = params.get("key");
        String excludeKey = "";

        Locale locale = LangUtil.tryGetLocal(exchange);
        return nodeInfo.getMonitorUrl(false) + "/monitor/eye/newthreaddumpproxy?proxyurl=/monitor/eye/proxy&appname="
                + NewThreadDumpHandler.encode(nodeInfo.getAppName()) + "&ip=" + NewThreadDumpHandler.encode(nodeInfo.getIp()) + "&live=false" + "&threadname=" + threadName + "&key="
                + NewThreadDumpHandler.encode(key) + "&excludeKey=" + excludeKey + (locale == null ? "" : "&monitor_language=" + locale.toString());
    }

    /**
     * ArrayListMultimap keeps duplicates and insertion order, so an application with two nodes
     * maps to both IPs in sorted node order.
     */
    private Multimap<String, String> createAppNameAndIpMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, String> appNameAndIpMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndIpMultimap.put(nodeInfo.getAppName(), nodeInfo.getIp());
        }
        return appNameAndIpMultimap;
    }

    /**
     * Same grouping as createAppNameAndIpMultimap but keeps the whole NodeInfo, so
     * getFilteredNodeInfoList can return the nodes of one application directly.
     */
    private Multimap<String, NodeInfo> createAppNameAndNodeInfoMultimap(List<NodeInfo> nodeInfoList) {
        Multimap<String, NodeInfo> appNameAndNodeInfoMultimap = ArrayListMultimap.create();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameAndNodeInfoMultimap.put(nodeInfo.getAppName(), nodeInfo);
        }
        return appNameAndNodeInfoMultimap;
    }

    /**
     * Linear scan that returns the first node whose IP equals ip, or null when none does. ip must
     * not be null; handle0 defaults it to "*", which is handled before this is called.
     */
    private NodeInfo getNodeInfoByIp(String ip, List<NodeInfo> nodeInfoList) {
        for (NodeInfo nodeInfo : nodeInfoList) {
            if (ip.equals(nodeInfo.getIp())) {
                return nodeInfo;
            }
        }
        return null;
    }

    /**
     * Keeps node order and duplicates, so two nodes on one IP produce two drop-down entries.
     */
    private List<String> getAllIpList(List<NodeInfo> nodeInfoList) {
        List<String> allIpList = new ArrayList<>(nodeInfoList.size());
        for (NodeInfo nodeInfo : nodeInfoList) {
            allIpList.add(nodeInfo.getIp());
        }
        return allIpList;
    }

    /**
     * A HashSet removes duplicate application names but has no defined iteration order, so the
     * application drop-down order can differ from node order.
     */
    private HashSet<String> getAppNameSet(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = new HashSet<>();
        for (NodeInfo nodeInfo : nodeInfoList) {
            appNameSet.add(nodeInfo.getAppName());
        }
        return appNameSet;
    }

    /**
     * Connects with a 5000 ms timeout and reads with READ_TIME_OUT seconds converted to
     * milliseconds, 60000 ms by default. The proxy header marks the call as coming from the
     * monitor itself. Any failure is wrapped and rethrown, so the calling worker records the
     * node's IP as failed.
     */
    private String getThreadDumpInfoJsonFromUrl(String accessUrlOfNodeInfo) throws Exception {
        HashMap<String, String> proxyHeader = new HashMap<String, String>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        try {
            return HttpClients.get(accessUrlOfNodeInfo, proxyHeader, 5000, READ_TIME_OUT * 1000);
        } catch (Exception e) {
            // 由调用方捕获并打印
            throw new Exception(e);
        }
    }

    /**
     * Returns null when the body is null, and the worker then adds nothing for that node. A JSON
     * parse failure is logged and rethrown, so the node is recorded as failed rather than shown as
     * empty.
     */
    private AllThreadDumpInfo castThreadDumpInfoJsonToThreadDumpInfo(String allThreadDumpInfoJSON)
            throws Exception {
        AllThreadDumpInfo allThreadDumpInfo = null;
        if (allThreadDumpInfoJSON != null) {
            try {
                allThreadDumpInfo =
                        JSONUtils.cast(allThreadDumpInfoJSON, AllThreadDumpInfo.class);
            } catch (IOException e) {
                logger.error("JSON cast to AllThreadDumpInfo Object is failed. ERROR INFO: ", e);
                throw new Exception(e);
            }
        }
        return allThreadDumpInfo;
    }

    /**
     * Fetches every selected node in parallel and returns the parsed results in completion order;
     * createSortedThreadDumpInfoList sorts them afterwards. The call blocks until every task has
     * counted down, and each fetch may take up to the 5 s connect timeout plus the read timeout.
     * Failed nodes go into a new set that becomes EXCEPTION_NODES index 0 before any task starts.
     */
    private List<AllThreadDumpInfo> asynGetAllThreadDumpInfoList(List<NodeInfo> filterNodeInfoList,
            HttpExchange exchange) {
        // A new four-thread pool per request limits parallel fetches: with 10 nodes, at most 4 run
        // at once and the rest wait in the pool queue.
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        // The count equals the number of tasks, so await returns only after each has finished. An
        // empty node list gives a count of zero and await returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(filterNodeInfoList.size());
        // Pool threads add results concurrently while this thread later reads the list, which a
        // copy-on-write list supports without extra locking.
        List<AllThreadDumpInfo> allThreadDumpInfoList = new CopyOnWriteArrayList<>();
        // 多个任务线程会并发写入
        Set<String> exceptionNodes = ConcurrentHashMap.newKeySet();
        // Installing the new empty set before the tasks run means the page and later drop-down
        // calls see only this query's failures, not those of an earlier query.
        if (EXCEPTION_NODES.isEmpty()) {
            EXCEPTION_NODES.add(exceptionNodes);
        } else {
            EXCEPTION_NODES.set(0, exceptionNodes);
        }
        try {
            for (NodeInfo filteredNodeInfo : filterNodeInfoList) {
                executorService.submit(() -> {
                    try {
                        // Sets the language context from the exchange on the pool thread, so the
                        // LangRes lookups in addOperateToThreadName run there with the request's
                        // language.
                        LangContext.setLangContext(exchange);
                        // 获取可访问的Url
                        String accessUrlOfNodeInfo = getAccessUrlOfNodeInfo(exchange, filteredNodeInfo);
                        // 通过url访问的线程数据集合，json形式
                        String allThreadDumpInfoJson = getThreadDumpInfoJsonFromUrl(accessUrlOfNodeInfo);
                        // 将json转为必要参数java对象
                        AllThreadDumpInfo allThreadDumpInfo =
                                castThreadDumpInfoJsonToThreadDumpInfo(allThreadDumpInfoJson);
                        // A null result occurs only for a null response body; nothing is added for
                        // that node and it is not marked as failed.
                        if (allThreadDumpInfo != null) {
                            // 将操作添加到名字后面
                            addOperateToThreadName(allThreadDumpInfo, filteredNodeInfo);
                            allThreadDumpInfoList.add(allThreadDumpInfo);
                        }
                    } catch (Exception e) {
                        // Any failure in URL building, fetch, parsing or decoration records the
                        // node by IP, which the IP drop-down then shows in red.
                        exceptionNodes.add(filteredNodeInfo.getIp());
                        logger.error("Getting allThreadDumpInfoJson is failed. ERROR INFO: ", e);
                    } finally {
                        // Counting down in finally ensures a failing task still releases the
                        // waiting request thread; without it, await would block forever.
                        countDownLatch.countDown();
                    }
                });
            }
            try {
                // Waits without a timeout. If interrupted, the request continues with whatever
                // results have arrived so far.
                countDownLatch.await();
            } catch (InterruptedException e) {
                logger.error("Thread of getting threadDumpInfo is interrupted.", e);
            }
        } finally {
            // shutdown runs even when submission or waiting fails, so the per-request pool's
            // threads exit instead of staying alive after the request.
            executorService.shutdown();
        }
        return allThreadDumpInfoList;
    }

    /**
     * 无线程数据时显示查询条件与暂无数据提示
     * 
     * @return
     */
    private String threadDumpInfoListToHTML() {
        // Renders the query conditions when no thread was found: the key, the IP and the
        // application, all escaped by cleanXss in handle0. @%0% to @%3% are filled below with the
        // section title, the IP label, the application label and the no-data text, in that order.
        String content =
                "<div class=\"line1\">" + this.keyParam
                        + "</div>\n<div class=\"line2\">&nbsp;&nbsp;[@%0%]</div>\n<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;@%1%: "
                        + this.ipParam + ",&nbsp;&nbsp;@%2%: " + this.appNameParam
                        + "</div>\n<div><h2>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;@%3%</h2></div>";
        String threadInfo = LangRes.get("NewThreadDumpHandler_10","Thread Information");
        String instanceIP = LangRes.get("NewThreadDumpHandler_9","Instance IP");
        String microService = LangRes.get("NewThreadDumpHandler_8","Microservices");
        String noneData = LangRes.get("NewThreadDumpHandler_45","No data available");
        return StringFormatUtils.format(content, threadInfo, instanceIP, microService, noneData);
    }

    /**
     * 将线程信息列表转成HTML，有远程调用的线程在右侧异步加载远程线程信息
     * 
     * @param threadDumpInfoList
     * @return
     */
    private String threadDumpInfoListToHTML(List<ThreadDumpInfo> threadDumpInfoList) {
        // Each thread becomes one block: the display name, then statistics, current methods and
        // stack trace. A thread with a remote IP and port is instead placed in a flex row, with an
        // empty div on the right that the page script fills asynchronously.
        StringBuilder content = new StringBuilder();
        for (ThreadDumpInfo threadDumpInfo : threadDumpInfoList) {
            String remoteIPAndPort = threadDumpInfo.getRemoteIPAndPort();
            if (remoteIPAndPort == null) {
                content.append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")
                        // 父线程统计信息
                        .append(getFormatThreadStatisticInfo(threadDumpInfo))
                        // 当前方法信息
                        .append(getFormatMemSpanInfo(threadDumpInfo))
                        // 线程栈信息
                        .append(getFormatStackTrace(threadDumpInfo))
                        .append("<br>");
                // Threads without a remote call need no side panel, so the plain block is finished
                // here.
                continue;
            }
            StringBuilder remoteContent = new StringBuilder();
            // The first hyphen-separated part of a random UUID, eight hex characters, serves as
            // the element id linking the div to its getRemote call.
            String remoteId = UUID.randomUUID().toString().split("-")[0];
            // The div is written before the inline script, so when the browser runs getRemote
            // while parsing, getElementById already finds it. The trace id and remote address are
            // escaped before being placed in the script string.
            remoteContent.append("<div id=").append(remoteId)
                    .append(" style=\"display: flex; align-items: flex-start\">").append("</div>")
                    .append("<script> getRemote('").append(remoteId).append("','")
                    .append(escapeHtml(String.valueOf(threadDumpInfo.getTraceId()))).append("','")
                    .append(escapeHtml(threadDumpInfo.getRemoteIPAndPort()))
                    .append("')</script>");
            // The left column has a fixed 900px width with word wrapping, so long names and stack
            // frames do not push the remote panel out of view.
            content
                    .append("<div style=\"display: flex; align-items: flex-start\">")
                    .append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                    .append("<div class=\"line1\">").append(threadDumpInfo.getShowThreadName()).append("</div>")
                    // 父线程统计信息
                    .append(getFormatThreadStatisticInfo(threadDumpInfo))
                    // 当前方法信息
                    .append(getFormatMemSpanInfo(threadDumpInfo))
                    // 线程栈信息
                    .append(getFormatStackTrace(threadDumpInfo))
                    .append("</div>")
                    .append(remoteContent).append("</div><br>");
        }
        return content.toString();
    }

    /**
     * Always renders the thread-information header with IP, application and thread id. The start,
     * duration, request and statistics lines are added only when a start time is present.
     */
    private String getFormatThreadStatisticInfo(ThreadDumpInfo threadDumpInfo) {
        String info =
                "<div class=\"line2\">&nbsp;&nbsp;[" + LangRes.get("NewThreadDumpHandler_10","Thread Information") + "]</div>";
        String content =
                "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_9","Instance IP") + ": "
                        + escapeHtml(String.valueOf(threadDumpInfo.getIp())) + ",&nbsp;&nbsp;" + LangRes.get("NewThreadDumpHandler_8","Microservices") + ": "
                        + escapeHtml(String.valueOf(threadDumpInfo.getAppName())) + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                        + LangRes.get("NewThreadDumpHandler_51","Thread ID") + ": " + escapeHtml(String.valueOf(threadDumpInfo.getThreadId())) + "</div>";

        // For threads whose name contains "BOSSchedule" (case-sensitive), getScheduleThreadStat
        // runs before the statistics list is read, and it removes the BOSSchedule entry it shows.
        // If that entry was the only one, the list is then empty and the "Thread Statistics"
        // section is omitted, so each figure appears once.
        if (StringUtils.isNotEmpty(threadDumpInfo.getStartTime())) {
            String thName = threadDumpInfo.getThreadName();
            boolean isScheduleThread = thName.contains("BOSSchedule");
            String scheduleThreadStat =
                    isScheduleThread ? getScheduleThreadStat(threadDumpInfo.getThreadTraceStatList()) : "";
            // The duration string is formatted by NewThreadDumpHandler.convertMillisToTimeFormat.
            // Each optional field (URL, user name, tenant, form and action) adds a line only when
            // non-empty. The user name goes through cleanXss while the other fields use
            // escapeHtml.
            content += "<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + LangRes.get("ThreadDumpHandler_1","Startup Time") + ": "
                    + escapeHtml(threadDumpInfo.getStartTime()) + ",&nbsp;&nbsp;" + LangRes.get("ThreadDumpHandler_2","Already Running") + ": "
                    + NewThreadDumpHandler.convertMillisToTimeFormat(threadDumpInfo.getDuration())
                    + (StringUtils.isEmpty(threadDumpInfo.getClientUrl()) ? ""
                            : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;URL: " + escapeHtml(threadDumpInfo.getClientUrl()))
                    + (StringUtils.isEmpty(threadDumpInfo.getUserName()) ? ""
                            : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;UserName: "
                                    + cleanXss(threadDumpInfo.getUserName()))
                    + (StringUtils.isEmpty(threadDumpInfo.getTenantId()) ? ""
                            : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;TenantId: "
                                    + escapeHtml(threadDumpInfo.getTenantId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getFormId()) ? ""
                            : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;FormId: " + escapeHtml(threadDumpInfo.getFormId()))
                    + (StringUtils.isEmpty(threadDumpInfo.getAction()) ? ""
                            : "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Action: " + escapeHtml(threadDumpInfo.getAction()))
                    + scheduleThreadStat
                    + "</div>"
                    + (threadDumpInfo.getThreadTraceStatList() == null
                            || threadDumpInfo.getThreadTraceStatList().size() == 0 ? ""
                                    : "<div class=\"line2\">&nbsp;&nbsp;["
                                            + LangRes.get("ThreadDumpHandler_5","Thread Statistics")
                                            + "]</div>"
                                            + getFormatThreadTraceStat(threadDumpInfo.getThreadTraceStatList())
                                            + ""); // 统计信息
        }
        return info + content;
    }

    /**
     * Formats schedule start times in the server's default time zone. DateTimeFormatter is
     * immutable, so one static instance can be shared by all requests.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Renders the first entry whose type equals "BOSSchedule", ignoring case: last start time,
     * last duration, average duration and execution count. Other types are skipped. The entry is
     * then removed from the given list, which is the thread's own list, so the caller's later
     * statistics section no longer contains it. A null or empty list gives an empty string.
     */
    private String getScheduleThreadStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        if (threadTraceStatList == null || threadTraceStatList.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        final Iterator<TraceStatistics.ThreadTraceStat> iterator = threadTraceStatList.iterator();
        while (iterator.hasNext()) {
            TraceStatistics.ThreadTraceStat threadTraceStat = iterator.next();
            // 只处理BOSSchedule类型的统计
            if (!"BOSSchedule".equalsIgnoreCase(threadTraceStat.getType())) {
                continue;
            }
            builder.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_19","The last task start time")).append(": ");
            // lastStartTime is epoch milliseconds; it is converted to a zoned date and time before
            // formatting, since the formatter needs date fields.
            builder.append(dateTimeFormatter.format(ZonedDateTime
                    .ofInstant(Instant.ofEpochMilli(threadTraceStat.getLastStartTime()), ZoneId.systemDefault())));
            builder.append(",&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_20","The last task duration")).append(": ").append(
                    NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getLastCostTime())));
            builder.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_21","Average task duration")).append(": ").append(
                    NewThreadDumpHandler.convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration())));
            builder.append(",&nbsp;&nbsp;").append(LangRes.get("ThreadDumpHandler_22","Task execution count")).append(": ")
                    .append(threadTraceStat.getExecCount());

            // 已单独展示，从统计列表中移除
            iterator.remove();
            // Only one schedule entry is shown; any later BOSSchedule entries stay in the list.
            break;
        }

        return builder.toString();
    }

    /**
     * Replaces quote, angle-bracket and slash characters with entities, for example a<b/c becomes
     * a&lt;b&#x2f;c. Ampersands are left as they are, so text that already contains entities keeps
     * them. Null or empty input is returned unchanged.
     */
    private String cleanXss(String message) {
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("\'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("\'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

    /**
     * Escapes the ampersand first so the entities added by the later replacements are not escaped
     * again: <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;. Null and empty text are returned
     * unchanged.
     */
    private String escapeHtml(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Renders a "Current Method" section for each span, with start time, running time and method.
     * The span list must be non-null; an empty one adds nothing.
     */
    private String getFormatMemSpanInfo(ThreadDumpInfo threadDumpInfo) {
        List<ThreadInfo.MemSpanInfo> memSpanInfoList = threadDumpInfo.getMemSpanInfoList();
        if (memSpanInfoList.isEmpty()) {
            return "";
        }
        StringBuilder content = new StringBuilder();
        for (ThreadInfo.MemSpanInfo memSpanInfo : memSpanInfoList) {
            // Id shared by the "View" link, its modal (btnId-modal) and the close span
            // (btnId-span), matching the naming openModal in SCRIPT relies on.
            String btnId = UUID.randomUUID().toString().split("-")[0];
            content.append("<div class=\"line2\">&nbsp;&nbsp;[")
                    .append(LangRes.get("ThreadDumpHandler_7","Current Method")).append("]</div> ")
                    .append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_8","Start Time")).append(": ")
                    .append(memSpanInfo.getMethodStartTime()).append(",&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_9","Executed")).append(": ")
                    .append(NewThreadDumpHandler.convertMillisToTimeFormat(memSpanInfo.getMethodDuration()))
                    .append("</div>").append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(LangRes.get("ThreadDumpHandler_11"," Executing Method")).append(": ");
            // 针对方法有入参的情况，展现超链接按钮
            if (memSpanInfo.getExecuteMethod().contains("[")) {
                // For "foo.bar[arg1, arg2]" the line shows "foo.bar" plus a View link, and the
                // full escaped string goes into the hidden modal. That text is passed through
                // NewThreadDumpHandler.replaceLinkIpPort after escaping.
                content.append(escapeHtml(memSpanInfo.getExecuteMethod().substring(0,
                        memSpanInfo.getExecuteMethod().indexOf("[")))).append("<a id=").append(btnId)
                        .append(" href=\"javascript:void(0);\" onclick=\"openModal(this.id)\" style=\"color: #409eff;\">&nbsp;&nbsp;(")
                        .append(LangRes.get("ThreadDumpHandler_13","View")).append(")&nbsp;&nbsp;</a>")
                        .append("<div id=").append(btnId)
                        .append("-modal class=\"modal\"><div class=\"modal-content\"><span id=")
                        .append(btnId).append("-span class=\"close\">&times;</span><div>")
                        .append(LangRes.get("ThreadDumpHandler_11","Executing Method")).append("</div><div>")
                        .append(NewThreadDumpHandler.replaceLinkIpPort(escapeHtml(memSpanInfo.getExecuteMethod())))
                        .append("</div></div></div></div>");
            } else {
                // 出入参不含中括号
                content.append(escapeHtml(memSpanInfo.getExecuteMethod())).append("</div>");
            }
            // Each detail except the "service" one becomes a "[key]: value" line. The value's
            // toString is escaped and then passed through replaceLinkIpPort. Details must be
            // non-null, and so must each value.
            List<KeyValueEntity> details = memSpanInfo.getDetails();
            if (details.size() != 0) {
                for (KeyValueEntity detail : details) {
                    // 跳过service明细
                    if (!"service".equals(detail.getKey())) {
                        content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("[")
                                .append(escapeHtml(String.valueOf(detail.getKey()))).append("]: ").append(NewThreadDumpHandler
                                        .replaceLinkIpPort(escapeHtml(detail.getValue().toString())))
                                .append("</div>");
                    }
                }
            }
        }
        return content.toString();
    }

    /**
     * One line per statistics entry: type, execution count, total duration and average duration,
     * the two durations formatted by NewThreadDumpHandler.convertMillisToTimeFormat.
     */
    private String getFormatThreadTraceStat(List<TraceStatistics.ThreadTraceStat> threadTraceStatList) {
        StringBuilder content = new StringBuilder();
        for (TraceStatistics.ThreadTraceStat threadTraceStat : threadTraceStatList) {
            content.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(escapeHtml(threadTraceStat.getType()))
                    .append(": ").append(LangRes.get("NewThreadDumpHandler_1","Number of Executions")).append(": ")
                    .append(threadTraceStat.getExecCount()).append(",&nbsp;&nbsp;")
                    .append(LangRes.get("NewThreadDumpHandler_2","Total Time")).append(": ")
                    .append(NewThreadDumpHandler
                            .convertMillisToTimeFormat(String.valueOf(threadTraceStat.getTotalDuration())))
                    .append(",&nbsp;&nbsp;").append(LangRes.get("NewThreadDumpHandler_3","Average Time")).append(": ")
                    .append(NewThreadDumpHandler
                            .convertMillisToTimeFormat(String.valueOf(threadTraceStat.getAvgDuration())))
                    .append("</div>");
        }
        return content.toString();
    }

    /**
     * Renders the "Thread Stack" section with every frame escaped and prefixed with "at ", in list
     * order. An empty list gives an empty string so the section heading is also left out; the list
     * must not be null.
     */
    private String getFormatStackTrace(ThreadDumpInfo threadDumpInfo) {
        List<String> stackTraceList = threadDumpInfo.getStackTraceInfoList();
        if (stackTraceList.isEmpty()) {
            return "";
        }
        StringBuilder formatStackTrace = new StringBuilder();
        formatStackTrace.append("<div class=\"line2\">&nbsp;&nbsp;[").append(
                LangRes.get("ThreadDumpHandler_12","Thread Stack")).append("]</div>");
        String divId = UUID.randomUUID().toString().split("-")[0];
        for (String stackTrace : stackTraceList) {
            formatStackTrace.append("<div class=\"line3\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;at ")
                    .append(escapeHtml(stackTrace)).append("</div>");
        }
        return formatStackTrace.toString();
    }

    /**
     * Puts a red warning above the deadlock entries, which are appended as they are with nothing
     * between them. An empty list gives an empty string, so no warning appears.
     */
    private String deadLockListToHTML(List<String> deadLockList) {
        if (deadLockList.isEmpty()) {
            return "";
        }
        StringBuilder content =
                new StringBuilder("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
        for (String deadLock : deadLockList) {
            content.append(deadLock);
        }
        return content.toString();
    }

    /**
     * Builds the thread-type drop-down. All branches hold the same ten options in the same order,
     * and only the one marked selected differs, chosen by the selected field. Each option value is
     * a query fragment combining a threadname filter with live=false (all threads) or live=true
     * (active threads).
     */
    private String getThreadTypeSelectHTML() {
        String select =
                LangRes.get("NewThreadDumpHandler_7","Thread Type");
        String options;
        switch (selected) {
            // Marks "All MQ Consumer Thread" (the consumer name filter with live=false) as
            // selected.
            case 6:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n" + "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Active MQ Consumer Thread" (the consumer name filter with live=true) as
            // selected.
            case 7:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Active Thread" (no name filter, live=true) as selected.
            case 8:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Service Thread" (RpcRequest with live=false) as selected.
            case 9:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest"
                        + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n" +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All WEB Thread" (the web thread prefix with live=false) as selected.
            case 10:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All WEB and Service Thread" (RpcRequest plus the web prefix, live=false) as
            // selected.
            case 11:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Active Service Thread" (RpcRequest with live=true) as selected.
            case 13:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest"
                        + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Active WEB Thread" (the web prefix with live=true) as selected.
            case 14:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX
                        + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Marks "All Active WEB and Service Thread" (RpcRequest plus the web prefix,
            // live=true) as selected.
            case 15:
                options = "<select name=allThread style=\"width: 160;\">\n" + "            <option value=true&live=false>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true selected>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
            // Covers 12, the field's starting value, and every other unlisted number, so some
            // option is always selected.
            default: // 默认选中全部线程
                options = "<select name=allThread style=\"width: 160;\">\n"
                        + "            <option value=true&live=false selected>"
                        + LangRes.get("NewThreadDumpHandler_32","All Thread") + "</option>\n"
                        + "            <option value=true&live=true>"
                        + LangRes.get("NewThreadDumpHandler_33","All Active Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_34","All WEB Thread") + "</option>\n"
                        +
                        "            <option value=true&threadname=" + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_35","All Active WEB Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_36","All Service Thread") + "</option>\n"
                        + "            <option value=true&threadname=" + "RpcRequest" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_37","All Active Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_38","All MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "MQConsumerChannelMonitor,RabbitMqAsyncConsumer" + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_39","All Active MQ Consumer Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=false>"
                        + LangRes.get("NewThreadDumpHandler_40","All WEB and Service Thread")
                        + "</option>\n"
                        +
                        "            <option value=true&threadname=" + "RpcRequest" + ","
                        + WEBTHREAD_NAME_PREFIX + "&live=true>"
                        + LangRes.get("NewThreadDumpHandler_41","All Active WEB and Service Thread")
                        + "</option>\n" + "        </select>";
                break;
        }
        return select + options;
    }

    /**
     * Builds the page header from the unfiltered node list. It also assembles application and IP
     * drop-downs and a keyword form. The returned markup holds the title, the heading, the CSS,
     * the localized script and a refresh button.
     */
    private String titleToHTML(List<NodeInfo> nodeInfoList) {
        HashSet<String> appNameSet = getAppNameSet(nodeInfoList);
        String title = LangRes.get("ThreadDumpAllHandler_1","Thread Monitoring");
        // Label for the application drop-down; when the lookup finds no text, the fallback is the
        // key string itself.
        String APP_NAME = LangRes.get("NewThreadDumpHandler_8","NewThreadDumpHandler_8");
        String IP = LangRes.get("NewThreadDumpHandler_9","Instance IP");
        Multimap<String, String> appNameAndIpMultimap = createAppNameAndIpMultimap(nodeInfoList);
        List<String> ipList;
        StringBuilder appNameSelect;

        // "*" offers every node's IP. A named application offers only its own IPs, and a name with
        // no nodes leaves the IP list empty.
        if (this.appNameParam.equals("*")) {
            // 查询条件给*,*查询所有ip
            ipList = getAllIpList(nodeInfoList);
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\">");
        } else {
            // 根据选择的app获取对应的ip
            ipList = new ArrayList<>(appNameAndIpMultimap.get(this.appNameParam));
            appNameSelect = new StringBuilder(APP_NAME).append("<select name=appname style=\"width: 160;\"");
        }
        // One option per distinct application name, in HashSet order; the one equal to the current
        // appname parameter is marked selected.
        for (String appName : appNameSet) {
            if (appName.equals(this.appNameParam)) {
                appNameSelect.append("<option value=").append(appName).append(" selected>").append(appName)
                        .append("</option>");
            } else {
                appNameSelect.append("<option value=").append(appName).append(">").append(appName)
                        .append("</option>");
            }
        }
        appNameSelect.append("</select>&nbsp;&nbsp;");

        StringBuilder ipSelect = new StringBuilder(IP).append("<select name=ip style=\"width: 160;\">");
        for (String ip : ipList) {
            // Index 0 exists here because handle0 runs the fetch, which installs the failure set,
            // before this method. IPs that failed in that fetch get a red option style.
            if (EXCEPTION_NODES.get(0).contains(ip)) {
                if (ip.equals(this.ipParam)) {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip)
                            .append(" selected=selected>").append(this.ipParam).append("</option>");
                } else {
                    ipSelect.append("<option style=\"color: red\" value=").append(ip).append(">")
                            .append(this.ipParam).append("</option>");
                }
            } else {
                if (ip.equals(this.ipParam)) {
                    ipSelect.append("<option value=").append(ip).append(" selected").append(">")
                            .append(this.ipParam).append("</option>");
                } else {
                    ipSelect.append("<option value=").append(ip).append(">").append(this.ipParam)
                            .append("</option>");
                }
            }
        }
        ipSelect.append("</select>");

        // Combines the two drop-downs with a keyword input, filled from the current key parameter,
        // and a submit button labelled Query.
        String HTMLformate = "&nbsp;&nbsp;" + appNameSelect
                + ipSelect + "&nbsp;&nbsp;"
                + LangRes.get("NewThreadDumpHandler_5","Contains Keyword")
                + ":&nbsp;<input type=text name=key style=\"width: 150\" value='"
                + cleanXSSParam(this.keyParam)
                + "'>&nbsp;&nbsp;<input class=\"search\" type=submit value=" + LangRes.get("NewThreadDumpHandler_4","Query")
                + " style=\"width:60;height:27;}\"><br>";
        // The CSS and script are emitted here, ahead of every thread block, so getRemote and
        // openModal are defined before the inline scripts and links that call them.
        return "<title>" + title + "</title><center><h2>" + title + "</h2></center>" + this.CSS_showthread
                + getLocalScript()
                + "<input class=\"search\" type=button value=" + LangRes.get("NewThreadDumpHandler_16","Refresh")
                + " onclick=\"reloadPage()\" style=\"width:60;height:30;}\"><br>";
    }


    /**
     * Parses a row count and falls back to 20 when the value is missing, not a number, zero or
     * negative: "50" gives 50, "0" and "abc" give 20, and null gives 20 because parseInt's
     * exception is caught.
     */
    private int rowParamToInt(String rowParam) {
        int row = 20;
        try {
            int parseRow = Integer.parseInt(rowParam);
            return parseRow <= 0 ? row : parseRow;
        } catch (Exception e) {
            return row;
        }
    }
}
