/*
 * Renders a cluster-wide thread overview table. The sorted node list is fetched first, then
 * NewThreadDumpHandler.fetchDumps collects each node's dump. Every node in the list gets a row;
 * one with no entry in the result map is treated as failed and shown in red with empty state cells
 * and a deadlock count of 0. Styling, escaping, URL encoding and sending are all delegated to
 * NewThreadDumpHandler.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The thread overview of the cluster as an HTML page: for each node, its threads per state with
 * the counts per thread group, its deadlocked threads, and a link to its thread dump; a node whose
 * dump failed is shown in red.
 */
public class ThreadMonitor extends AbstractHttpHandler {
    /**
     * Fixed column order; threads in NEW or TERMINATED get no column.
     */
    private static final String[] STATES = {"RUNNABLE", "BLOCKED", "WAITING", "TIMED_WAITING"};

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<NodeInfo> nodes = kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos();
        Set<String> failed = ConcurrentHashMap.newKeySet();
        // Every node gets the same query, live=false; the failed set is filled by fetchDumps and
        // not read here.
        Map<NodeInfo, AllThreadDumpInfo> dumps = NewThreadDumpHandler.fetchDumps(nodes, node -> "live=false", failed, exchange);
        String title = LangRes.get("ThreadDumpAllHandler_1", "Thread Monitoring");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(title).append("</title>")
                .append(NewThreadDumpHandler.CSS).append("</head><body><center><h2>").append(title).append("</h2></center><table><tr><th>")
                .append(LangRes.get("NewThreadDumpHandler_8", "Microservices")).append("</th><th>")
                .append(LangRes.get("NewThreadDumpHandler_9", "Instance IP")).append("</th><th>Instance</th>");
        for (String state : STATES) {
            html.append("<th>").append(state).append("</th>");
        }
        html.append("<th>DeadLock</th><th></th></tr>");
        // Rows follow the sorted node order, not the order in which dumps arrived.
        for (NodeInfo node : nodes) {
            AllThreadDumpInfo dump = dumps.get(node);
            html.append(dump == null ? "<tr style=\"color: red\">" : "<tr>")
                    .append("<td>").append(NewThreadDumpHandler.escapeHtml(node.getAppName())).append("</td><td>")
                    .append(NewThreadDumpHandler.escapeHtml(node.getIp())).append("</td><td>")
                    .append(NewThreadDumpHandler.escapeHtml(node.getInstanceId())).append("</td>");
            for (String state : STATES) {
                // Both a missing dump and a missing statistics map yield an empty cell instead of
                // a null dereference.
                ThreadDumpInfo.ThreadDumpStatistic statistic = dump == null || dump.getThreadDumpStatisticMap() == null
                        ? null : dump.getThreadDumpStatisticMap().get(state);
                html.append("<td>");
                if (statistic != null) {
                    // The bold total is followed by one line per thread group; for example, a
                    // total of 12 with groups main 10 and system 2.
                    html.append("<b>").append(statistic.getTotal()).append("</b>");
                    if (statistic.getSubStatisticMap() != null) {
                        statistic.getSubStatisticMap().forEach((group, count) ->
                                html.append("<br>").append(NewThreadDumpHandler.escapeHtml(group)).append(": ").append(count));
                    }
                }
                html.append("</td>");
            }
            // Counts the deadlock entries; any count above 0 is shown in red.
            int deadLocks = dump == null || dump.getDeadLockList() == null ? 0 : dump.getDeadLockList().size();
            // Node values are URL-encoded for the query string and then HTML-escaped because they
            // sit in an href attribute, which is also why the separator is written as &amp;.
            html.append("<td>").append(deadLocks > 0 ? "<font color=\"red\">" + deadLocks + "</font>" : "0").append("</td><td><a class=\"review\" href=\"./newthreaddump?appname=")
                    .append(NewThreadDumpHandler.escapeHtml(NewThreadDumpHandler.encode(node.getAppName()))).append("&amp;ip=")
                    .append(NewThreadDumpHandler.escapeHtml(NewThreadDumpHandler.encode(node.getIp()))).append("\" target=_blank>")
                    .append(LangRes.get("ThreadDumpHandler_13", "View")).append("</a></td></tr>");
        }
        html.append("</table></body></html>");
        NewThreadDumpHandler.sendHtml(exchange, html.toString());
    }
}
