/*
 * Owns the one flow rule store, which is created when the class loads. Start-up calls
 * registerFlowRuleDataSource once to load and watch it, and handlers reach it through
 * getDataSource.
 */
package kd.bos.eye.api.armor.config.manager;

/**
 * 限流规则: the armor flow (rate-limit) rules of the cluster, kept in the config centre (module
 * armorFlowRule) and loaded at start-up.
 */
public class EyeFlowRuleManager {
    private static final ArmorRules RULES = new ArmorRules("armorFlowRule");

    public static void registerFlowRuleDataSource() {
        RULES.register();
    }

    public static ArmorRules getDataSource() {
        return RULES;
    }
}
