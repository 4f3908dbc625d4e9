/*
 * A data holder for one node's identity, ports and registration flags, read and written only
 * through plain getters and setters. Its one piece of logic is getMonitorUrl, which chooses
 * between the node's own ip and monitorPort and a published host mapping. Ports are kept as
 * strings and put into URLs unchanged. The start timestamp alone has a default value; every other
 * field stays null or false until it is set.
 */
package kd.bos.eye.api.appinfo;

import java.lang.management.ManagementFactory;

/**
 * An eye node of the cluster, as published in the cluster registry.
 */
public class EyeNodeInfo {
    private String clusterName;
    private String appName;
    private String showAppName;
    private boolean gateWay;
    private String configAppName;
    /**
     * Handlers such as ExceptionQueryHandler copy instanceId and appName into log queries to aim
     * them at this node.
     */
    private String instanceId;
    private String[] appIds;
    /**
     * The ip and monitorPort form the default address that getMonitorUrl returns.
     */
    private String ip;
    private String monitorPort;
    /**
     * hostIp and hostMonitorPort are used only as a pair. If either one is missing, getMonitorUrl
     * falls back to ip and monitorPort.
     */
    private String hostIp;
    private String hostMonitorPort;
    private String hostName;
    private String webPort;
    private String mservicePort;
    private boolean dubboRegister;
    private boolean mqConsumerRegister;
    private String rpcPort;
    private boolean standaloneXNode;
    /**
     * The default is the start time, in milliseconds since the epoch, of the JVM that creates this
     * object. It holds another value only once setStartTimestamp is called.
     */
    private long startTimestamp = ManagementFactory.getRuntimeMXBean().getStartTime();

    /**
     * The node's monitor address, "http://ip:port"; with useHost, the host's mapped address when
     * the node publishes one.
     */
    public String getMonitorUrl(boolean useHost) {
        if (useHost && hostIp != null && hostMonitorPort != null) {
            return "http://" + hostIp + ":" + hostMonitorPort;
        }
        return "http://" + ip + ":" + monitorPort;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getShowAppName() {
        return showAppName;
    }

    public void setShowAppName(String showAppName) {
        this.showAppName = showAppName;
    }

    public boolean isGateWay() {
        return gateWay;
    }

    public void setGateWay(boolean gateWay) {
        this.gateWay = gateWay;
    }

    public String getConfigAppName() {
        return configAppName;
    }

    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * The stored array itself is returned, so changes a caller makes to its elements show up in
     * this object.
     */
    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        return hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getWebPort() {
        return webPort;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public String getMservicePort() {
        return mservicePort;
    }

    public void setMservicePort(String mservicePort) {
        this.mservicePort = mservicePort;
    }

    public boolean isDubboRegister() {
        return dubboRegister;
    }

    public void setDubboRegister(boolean dubboRegister) {
        this.dubboRegister = dubboRegister;
    }

    public boolean isMqConsumerRegister() {
        return mqConsumerRegister;
    }

    public void setMqConsumerRegister(boolean mqConsumerRegister) {
        this.mqConsumerRegister = mqConsumerRegister;
    }

    public String getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(String rpcPort) {
        this.rpcPort = rpcPort;
    }

    public boolean isStandaloneXNode() {
        return standaloneXNode;
    }

    public void setStandaloneXNode(boolean standaloneXNode) {
        this.standaloneXNode = standaloneXNode;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * This overrides the JVM start time given to the field as its default.
     */
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
