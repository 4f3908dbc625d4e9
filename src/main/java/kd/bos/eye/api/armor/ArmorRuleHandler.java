/*
 * A shared base for the armor rule endpoints. A subclass supplies the ArmorRules store for its
 * kind of rules and the name that its op-log entries carry. reply checks the breaker switch first,
 * saves when asked, and then returns {enable, rules} from the store.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.armor.config.manager.ArmorRules;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.govern.GovernConfigs;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Reads the armor rules of one kind, or with requestType 2 saves the list "rules" in their place
 * (an op-log entry). With the breaker switch gov.breaker.enable off the reply only names the
 * switch.
 */
public abstract class ArmorRuleHandler extends AbstractApiHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * All reads and writes of rules go through this store, which the subclass passes in.
     */
    private final ArmorRules rules;
    /**
     * This name is recorded as the subject of each op-log entry.
     */
    private final String name;

    protected ArmorRuleHandler(ArmorRules rules, String name) {
        this.rules = rules;
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        // While the switch is off nothing is saved, even with requestType 2, and the reply comes
        // from switchedOff.
        if (!GovernConfigs.getBreakerEnable()) {
            return switchedOff("gov.breaker.enable");
        }
        if ("2".equals(param(params, "requestType"))) {
            if (!(params.get("rules") instanceof List)) {
                throw new IllegalArgumentException("Parameter rules must be a list");
            }
            // The list is passed to the store as received; checking its items is left to
            // ArmorRules.
            rules.saveRules((List<Object>) params.get("rules"));
            // The count in the log message is read back through getRules after the save, so it is
            // what the store holds rather than the length of the request's list.
            OPLOGGER.opLog(exchange, OpType.EDIT, name, LangRes.get("ArmorRuleHandler_0", "保存{0}条规则", rules.getRules().size()));
        }
        Map<String, Object> data = new HashMap<>(2);
        // enable is the string "true" rather than a boolean, and it is reached only while the
        // switch is on.
        data.put("enable", "true");
        data.put("rules", rules.getRules());
        return data;
    }
}
