/*
 * Sorts in place the list that EyeServerService returns, by app name and then by start time; nodes
 * without an app name come first.
 */
package kd.bos.eye.util;

import java.util.Comparator;
import java.util.List;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.service.EyeServerService;

public class ClusterUtils {

    /**
     * The cluster's nodes by app name, then start time.
     */
    public static List<NodeInfo> getSortedNodeInfos() {
        List<NodeInfo> nodes = EyeServerService.getAllNodes();
        nodes.sort(Comparator.comparing(NodeInfo::getAppName, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(NodeInfo::getStartTimestamp));
        return nodes;
    }
}
