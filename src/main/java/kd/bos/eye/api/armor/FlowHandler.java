/*
 * Binds the shared armor rule handling to the store of the cluster's flow rules, with a localized
 * label passed to the parent.
 */
package kd.bos.eye.api.armor;

import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The armor flow (rate-limit) rules: read, or saved with requestType 2.
 */
public class FlowHandler extends ArmorRuleHandler {

    public FlowHandler() {
        super(EyeFlowRuleManager.getDataSource(), LangRes.get("FlowHandler_0", "限流规则"));
    }
}
