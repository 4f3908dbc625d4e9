/*
 * Binds the shared armor rule handling to the store of the cluster's degrade rules, with a
 * localized label passed to the parent.
 */
package kd.bos.eye.api.armor;

import kd.bos.eye.api.armor.config.manager.EyeDegradeRuleManager;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The armor degrade (circuit-break) rules: read, or saved with requestType 2.
 */
public class DegradeHandler extends ArmorRuleHandler {

    public DegradeHandler() {
        super(EyeDegradeRuleManager.getDataSource(), LangRes.get("DegradeHandler_0", "降级规则"));
    }
}
