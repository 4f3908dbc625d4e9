/*
 * Immutable value that a HealthCheck returns per component. ClusterHealthCheckHandler takes the
 * highest level over all results, so the level is expected to be one of the HealthCheck constants,
 * 0 to 3.
 */
package kd.bos.eye.api.healthcheck.spi;

/**
 * The state of one component: its name and type, a message and a HealthCheck level.
 */
public class CheckResult {
    private final String name;
    private final String type;
    private final String message;
    private final int level;

    public CheckResult(String name, String type, String message, int level) {
        this.name = name;
        this.type = type;
        this.message = message;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }
}
