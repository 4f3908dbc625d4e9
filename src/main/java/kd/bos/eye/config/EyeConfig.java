/*
 * Describes the local monitor node and orders the cluster's node list. getNodeInfo builds an
 * EyeNodeInfo on its first call from Instance metadata, system properties, environment-backed
 * settings and network lookups. It caches the result in a static field, so later property changes
 * are not reflected. isGateway decides the gateway flag and display name. getSortedNodeList
 * fetches all nodes from EyeServerService and sorts them for display.
 */
package kd.bos.eye.config;

import java.util.Comparator;
import java.util.List;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.service.EyeServerService;
import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class EyeConfig {
    /**
     * eye实例节点信息
     */
    private static EyeNodeInfo nodeInfo;

    /**
     * 获取Eye端口
     */
    public static String getEyePort() {
        return SystemProperties.get("EYE_HTTP_PORT");
    }

    /**
     * 获取Eye节点信息
     */
    public static EyeNodeInfo getNodeInfo() {
        // Built once; every later call returns the same object.
        if (nodeInfo == null) {
            EyeNodeInfo info = new EyeNodeInfo();
            info.setClusterName(Instance.getClusterName());
            String appName = Instance.getAppName();
            info.setAppName(appName);
            // Example: appName "web" gives "web(gateway)", and "x" gives "x(gateway)". Non-gateway
            // nodes leave the display name unset.
            if (isGateway()) {
                info.setGateWay(true);
                if ("web".equals(appName)) {
                    info.setShowAppName("web(gateway)");
                } else {
                    info.setShowAppName(appName + "(gateway)");
                }
            }

            // Each name gets a trailing comma: ["a","b"] becomes "a,b,", and an empty array
            // becomes "".
            StringBuilder configAppName = new StringBuilder();
            String[] configAppNames = Instance.getConfigAppName();
            for (int i = 0; i < configAppNames.length; i++) {
                configAppName.append(configAppNames[i]).append(',');
            }
            info.setConfigAppName(configAppName.toString());
            info.setInstanceId(Instance.getInstanceId());
            info.setAppIds(Instance.getAppIds());

            String ip = NetAddressUtils.getLocalIpAddress();
            String monitorPort = getEyePort();
            info.setIp(ip);
            info.setMonitorPort(monitorPort);
            // These come straight from system properties and stay null when unset.
            info.setHostIp(System.getProperty("MONITOR_HTTP_HOST_IP"));
            info.setHostMonitorPort(System.getProperty("MONITOR_HTTP_HOST_PORT"));
            // If the host name lookup fails for any reason, "localhost" is recorded instead.
            try {
                String hostName = NetAddressUtils.getLocalHostName();
                info.setHostName(hostName);
            } catch (Exception e) {
                info.setHostName("localhost");
            }
            String port = WebPortUtil.getWebPort(null);
            if (port != null) {
                info.setWebPort(port);
            }
            // The microservice port and the dubbo and MQ registration flags are only set when
            // SERVICE_PORT is present. Each flag also needs its own property, or EyeNodeInfo keeps
            // its default.
            port = System.getProperty("SERVICE_PORT");
            if (port != null) {
                info.setMservicePort(port);

                String s = System.getProperty("dubbo.registry.register");
                if (s != null) {
                    info.setDubboRegister(Boolean.parseBoolean(s));
                }

                s = System.getProperty("mq.consumer.register");
                if (s != null) {
                    info.setMqConsumerRegister(Boolean.parseBoolean(s));
                }
            }
            info.setRpcPort(MonitorConfig.getRpcPort());
            // Boolean.getBoolean is true only when this system property equals "true", ignoring
            // case.
            info.setStandaloneXNode(Boolean.getBoolean("BOS_STANDALONE_X_NODE"));
            nodeInfo = info;
        }
        return nodeInfo;
    }

    /**
     * The checks run in order of precedence. appName "web" always means gateway. Otherwise
     * webmserviceinone or isMserviceNode being "true", or configAppName containing "mservice",
     * means not a gateway. Only after those does a configAppName containing "web" mean gateway,
     * and the default is false. Example: configAppName "web,mservice" gives false, because
     * "mservice" is checked first. This appName is read through SystemProperties, separately from
     * Instance.getAppName.
     */
    private static boolean isGateway() {
        String TRUE = "true";
        String WEBSTR = "web";

        String appName = SystemProperties.getWithEnv("appName");
        String configAppName = SystemProperties.getWithEnv("configAppName");
        String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
        String isMserviceNode = SystemProperties.getWithEnv("isMserviceNode");

        boolean isWebNode = false;

        if (WEBSTR.equals(appName)) {
            isWebNode = true;
        } else if (TRUE.equals(webmserviceinone)) {
            isWebNode = false;
        } else if (TRUE.equals(isMserviceNode)) {
            isWebNode = false;
        } else if (configAppName != null && configAppName.indexOf("mservice") >= 0) {
            isWebNode = false;
        } else if (configAppName != null && configAppName.indexOf(WEBSTR) >= 0) {
            isWebNode = true;
        }
        return isWebNode;
    }

    /**
     * 获取并对节点进行排序
     */
    public static List<EyeNodeInfo> getSortedNodeList() {
        // Fetching the list happens outside the try block, so its failures propagate unwrapped.
        List<EyeNodeInfo> list = EyeServerService.getAllEyeNodes();
        try {
            // The list is sorted in place by app name, then start timestamp. A null key makes the
            // comparison throw, which is rethrown below as a RuntimeException.
            Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
            Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
            //按应用名和启动时间排序
            list.sort(byAppName.thenComparing(byStartTime));
        } catch (Exception er) {
            throw new RuntimeException("Get monitor node error", er);
        }
        return list;
    }
}
