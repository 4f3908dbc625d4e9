package kd.bos.monitor.home;

/**
 * Stand-in for the host's kd.bos.monitor.home.NodeInfo: a node as the host's monitor knows it.
 */
public class NodeInfo {
    private String hostIp;
    private String hostMonitorPort;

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
}
