/*
 * Returns the cluster's node list, sorted, as ClusterUtils gives it.
 */
package kd.bos.eye.util;

import java.util.List;

import kd.bos.eye.api.thread.entity.NodeInfo;

public class ThreadDumpUtil {

    public static List<NodeInfo> getSortedNodeInfos() {
        return ClusterUtils.getSortedNodeInfos();
    }
}
