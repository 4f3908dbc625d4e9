/*
 * Keeps one shared EyeConfigService for the log rules in a static field.
 */
package kd.bos.eye.api.log.ruleconfig;

import kd.bos.eye.config.service.EyeConfigService;

/**
 * Holds the config-centre module of the log rules ("logRuleConfig"): a change of its updateTime
 * tells the nodes to read the rules again.
 */
public class LoggerRuleMgrService {
    /**
     * volatile so the instance set by registerEyeConfigService is seen by other threads; a second
     * call replaces it.
     */
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        eyeConfigService = new EyeConfigService("logRuleConfig");
    }

    /**
     * The module, or null before registerEyeConfigService has run.
     */
    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }
}
