/*
 * Registers the RPC module with ClusterConfigs, seeding properties from this cluster's rows of
 * t_monitor_rpc_config, and exposes the service that RpcConfigHandler saves through.
 */
package kd.bos.eye.api.config.manager;

import java.util.Collections;

import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.instance.Instance;

/**
 * The RPC settings (t_monitor_rpc_config) of this cluster, held by every node as system
 * properties.
 */
public class RpcConfigManager {
    /**
     * Null until registerEyeConfigService runs.
     */
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = ClusterConfigs.register("rpcConfig",
                "select frpckey as fkey, frpcvalue as fvalue from t_monitor_rpc_config where fclustername = ?",
                Collections.singletonList(Instance.getClusterName()));
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }
}
