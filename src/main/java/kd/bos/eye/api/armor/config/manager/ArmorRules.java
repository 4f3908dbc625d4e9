/*
 * Holds one kind of armor rules as a list that starts empty. register fills it from the config
 * centre and replaces it on every later change of the rules key. saveRules writes to the config
 * centre first and then swaps the new list in locally. Readers therefore see either the old list
 * or the new one as a whole.
 */
package kd.bos.eye.api.armor.config.manager;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The armor rules of one kind of this cluster: a JSON list kept in the config centre (the key
 * "rules" of the module), held in memory by every node and following the lists saved from any
 * node. The rules' fields are the armor engine's and are kept as they come.
 */
public class ArmorRules {
    private static final Log log = LogFactory.getLog(ArmorRules.class);
    private static final String KEY = "rules";

    private final String module;
    private final EyeConfigService configService;
    /**
     * Starts empty, so getRules never returns null, even before register runs or when nothing is
     * stored. The field is only ever reassigned, never cleared.
     */
    private volatile List<Object> rules = Collections.emptyList();

    ArmorRules(String module) {
        this.module = module;
        this.configService = new EyeConfigService(module);
    }

    /**
     * Loads the saved list and follows its changes. A failure is logged, not thrown, so that the
     * later start-up steps still run.
     */
    void register() {
        try {
            load(configService.getAllConfig().get(KEY));
            configService.watch((key, value) -> {
                if (KEY.equals(key)) {
                    load(value);
                }
            });
        } catch (Exception e) {
            log.error("Loading the armor rules of " + module + " failed", e);
        }
    }

    private void load(String json) {
        // A null or empty value leaves the current list in place, so a removed key does not clear
        // the rules held in memory.
        if (json != null && !json.isEmpty()) {
            rules = JSON.parseArray(json);
        }
    }

    public List<Object> getRules() {
        return rules;
    }

    /**
     * Saves the list for every node in place of the former one.
     */
    public void saveRules(List<Object> newRules) {
        // The config centre is written first, so if saving throws, the local list stays as it was.
        configService.saveConfig(KEY, JSON.toJSONString(newRules));
        rules = newRules;
    }
}
