/*
 * Owns the one degrade rule store, which is created when the class loads. Start-up calls
 * registerDegradeRuleDataSource once to load and watch it, and handlers reach it through
 * getDataSource.
 */
package kd.bos.eye.api.armor.config.manager;

/**
 * 降级规则: the armor degrade (circuit-break) rules of the cluster, kept in the config centre
 * (module armorDegradeRule) and loaded at start-up.
 */
public class EyeDegradeRuleManager {
    private static final ArmorRules RULES = new ArmorRules("armorDegradeRule");

    public static void registerDegradeRuleDataSource() {
        RULES.register();
    }

    public static ArmorRules getDataSource() {
        return RULES;
    }
}
