/*
 * Shortcuts for building CheckResult. error fixes the level to LEVEL_ERROR, while ofResult takes
 * any level, such as one from HealthCheck.getLevel.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;

/**
 * Results of the component checks.
 */
public class ComponentCheckResult {

    public static CheckResult ofResult(String name, String type, String message, int level) {
        return new CheckResult(name, type, message, level);
    }

    public static CheckResult error(String name, String type, String message) {
        return new CheckResult(name, type, message, HealthCheck.LEVEL_ERROR);
    }
}
