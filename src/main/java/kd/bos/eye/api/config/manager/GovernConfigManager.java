/*
 * Registers the governance module with ClusterConfigs, seeding properties from this cluster's rows
 * of t_monitor_govern_config, and exposes the resulting service.
 */
package kd.bos.eye.api.config.manager;

import java.util.Collections;
import java.util.Map;

import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.instance.Instance;

/**
 * The governance switches (t_monitor_govern_config) of this cluster, held by every node as system
 * properties.
 */
public class GovernConfigManager {
    /**
     * Null until registerEyeConfigService runs, so registration must come before either getter is
     * used.
     */
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        // The columns are aliased to fkey and fvalue, the names that ClusterConfigs reads.
        eyeConfigService = ClusterConfigs.register("governConfig",
                "select fgovkey as fkey, fgovvalue as fvalue from t_monitor_govern_config where fclustername = ?",
                Collections.singletonList(Instance.getClusterName()));
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * The switches saved in the config centre, by switch key.
     */
    public static Map<String, String> getAllGovConfigMap() {
        return eyeConfigService.getAllConfig();
    }
}
