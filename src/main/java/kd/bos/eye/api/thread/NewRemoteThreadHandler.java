/*
 * Follows an RPC call chain hop by hop. Starting from the traceId and ipAndPort query parameters,
 * it finds the RpcRequest thread serving the call and renders it with
 * NewThreadDumpHandler.threadToHTML. It then moves on to that thread's own remote ipAndPort. The
 * fragments are sent through sendHtml, and the page script getRemote inserts them into the
 * placeholder div of the calling thread.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.thread.entity.AllThreadDumpInfo;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.entity.ThreadDumpInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

/**
 * The remote side of an RPC call, as an HTML fragment beside the calling thread: for the trace id
 * and the ip:port the call went to, the RpcRequest thread serving it on the nodes of that IP, then
 * the thread its own remote call went to, and so on along the chain.
 */
public class NewRemoteThreadHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String traceId = params.get("traceId");
        String ipAndPort = params.get("ipAndPort");
        StringBuilder html = new StringBuilder();
        // visited ends the walk when a hop leads back to an ipAndPort already seen, so a cycle
        // A->B->A stops after two fragments.
        Set<String> visited = new HashSet<>();
        // Numbers the hops so that each fragment gets its own element ids.
        int index = 1;
        while (StringUtils.isNotEmpty(ipAndPort) && visited.add(ipAndPort)) {
            ThreadDumpInfo remote = getRemoteThread(traceId, ipAndPort, exchange);
            // A hop with no matching thread ends the chain, and the fragments found so far are
            // still sent.
            if (remote == null) {
                break;
            }
            // The id is "r", then ipAndPort with the non-word characters removed, then the hop
            // number; e.g. "host-a:8080" at hop 2 gives "rhosta80802". The "r" keeps these ids
            // apart from the main page's numeric ones.
            html.append("<div style=\"display: inline-block; width: 900px; word-wrap: break-word\">")
                    .append(NewThreadDumpHandler.threadToHTML(remote, "-> ", "r" + ipAndPort.replaceAll("\\W", "") + index++))
                    .append("</div>");
            // The next hop is this thread's own outgoing call; an empty value ends the loop.
            ipAndPort = remote.getRemoteIPAndPort();
        }
        if (html.length() == 0) {
            // Reached only when the first hop already found nothing.
            html.append(LangRes.get("NewThreadDumpHandler_45", "No data available"));
        }
        NewThreadDumpHandler.sendHtml(exchange, html.toString());
    }

    /**
     * The first RpcRequest thread of this trace on the nodes at the IP of ipAndPort whose name or
     * stack names ipAndPort; null when there is none.
     */
    private ThreadDumpInfo getRemoteThread(String traceId, String ipAndPort, HttpExchange exchange) {
        // Nodes are chosen by IP alone; the full ip:port then goes into the key filter to pick out
        // the thread that took the call.
        String ip = ipAndPort.split(":")[0];
        List<NodeInfo> nodes = new ArrayList<>();
        for (NodeInfo nodeInfo : kd.bos.eye.util.ThreadDumpUtil.getSortedNodeInfos()) {
            if (ip.equals(nodeInfo.getIp())) {
                nodes.add(nodeInfo);
            }
        }
        // Both values are URL-encoded because they go into the query string that fetchDumps passes
        // on to each node.
        String query = "threadname=RpcRequest&traceId=" + NewThreadDumpHandler.encode(traceId) + "&key=" + NewThreadDumpHandler.encode(ipAndPort);
        // A fresh failed-IP set is passed, so failures here leave the main page's exceptionIps
        // alone. Dumps come back in node order, and the first non-empty thread list wins.
        for (AllThreadDumpInfo dump : NewThreadDumpHandler.fetchDumps(nodes, node -> query, ConcurrentHashMap.newKeySet(), exchange).values()) {
            if (!dump.getThreadDumpInfoList().isEmpty()) {
                return dump.getThreadDumpInfoList().get(0);
            }
        }
        return null;
    }
}
