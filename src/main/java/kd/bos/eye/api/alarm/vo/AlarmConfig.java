/*
 * Holds one alarm configuration as stored and exchanged in JSON, and decides through isAlarm
 * whether a metric value meets its condition.
 */
package kd.bos.eye.api.alarm.vo;

/**
 * An alarm configuration: the metric of a node's metric registry that is watched, the condition
 * "value operator threshold" under which it alarms, and the alarm level (LOW, SERIOUS, DISASTER).
 */
public class AlarmConfig {
    private String id;
    private String name;
    private String metric;
    private String operator;
    /**
     * Boxed, so a missing threshold reads as null; save refuses that, and isAlarm needs it set
     * because it unboxes it.
     */
    private Double threshold;
    private String level;
    /**
     * Only enabled configurations are evaluated by the alarm task.
     */
    private boolean enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Whether the value meets the alarm condition.
     */
    public boolean isAlarm(double value) {
        // The operator must match one of the five cases exactly; any other value read from the
        // table throws here. Example: ">=" with threshold 90 alarms at 90.0 but not at 89.9.
        switch (operator) {
            case ">":
                return value > threshold;
            case ">=":
                return value >= threshold;
            case "<":
                return value < threshold;
            case "<=":
                return value <= threshold;
            case "==":
                return value == threshold;
            default:
                throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }
}
