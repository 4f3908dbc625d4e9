/*
 * Shares one config key across nodes. Each node's watcher copies changed keys into system
 * properties, and notifyChanged writes the current time in milliseconds.
 */
package kd.bos.eye.api.limiter.manager;

import kd.bos.eye.config.service.EyeConfigService;

/**
 * Tells the platform's rate limiters of every node that the scenes in
 * T_MONITOR_RATELIMITER_SCENE changed: the config centre's key updateTime, which each node holds
 * as the system property limiter.scene.updateTime.
 */
public class LimiterSceneManager {
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        EyeConfigService service = new EyeConfigService("limiterScene");
        // The key updateTime becomes the property limiter.scene.updateTime.
        service.watch((key, value) -> System.setProperty("limiter.scene." + key, value));
        eyeConfigService = service;
    }

    /**
     * registerEyeConfigService must have run first; until it does, eyeConfigService is null.
     */
    public static void notifyChanged() {
        eyeConfigService.saveConfig("updateTime", String.valueOf(System.currentTimeMillis()));
    }
}
