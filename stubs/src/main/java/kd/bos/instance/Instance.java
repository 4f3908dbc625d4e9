package kd.bos.instance;

/**
 * Stand-in for the host's kd.bos.instance.Instance: who this node is, from the settings the host
 * launcher loads (clusterName, appName, configAppName, instanceId, appIds).
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }

    public static String getAppName() {
        return System.getProperty("appName");
    }

    public static String[] getConfigAppName() {
        String names = System.getProperty("configAppName", getAppName());
        return names == null ? new String[0] : names.split(",");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }

    public static String[] getAppIds() {
        String ids = System.getProperty("appIds");
        return ids == null ? new String[0] : ids.split(",");
    }
}
