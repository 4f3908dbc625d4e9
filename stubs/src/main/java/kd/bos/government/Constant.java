package kd.bos.government;

import java.util.Locale;

import kd.bos.instance.Instance;

/**
 * Stand-in for the host's kd.bos.government.Constant: names of the governance storage.
 */
public class Constant {

    /**
     * Prefix of the daily indices of the metrics this cluster reports: the cluster name in lower
     * case and "-metrics-", followed by yyyy-MM-dd.
     */
    public static final String METRIC_INDEX_PRE = Instance.getClusterName().toLowerCase(Locale.ROOT) + "-metrics-";
}
