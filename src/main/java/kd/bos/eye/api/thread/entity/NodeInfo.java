package kd.bos.eye.api.thread.entity;

import kd.bos.eye.api.appinfo.EyeNodeInfo;

/**
 * A node of the cluster registry, as the thread views read it: the same record as EyeNodeInfo.
 */
public class NodeInfo extends EyeNodeInfo {
}
