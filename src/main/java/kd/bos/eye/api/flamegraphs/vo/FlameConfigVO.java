/*
 * Plain bean for the flame-graph settings. Both limits are kept as strings and parsed with
 * Integer.parseInt by FlameGraphHandler and FlameGraphWork, so they must hold whole numbers.
 */
package kd.bos.eye.api.flamegraphs.vo;

/**
 * The flame graph settings (a row of t_monitor_flameconfig): how many days graphs are kept and the
 * longest sample time in seconds.
 */
public class FlameConfigVO {
    private Long id;
    private String maxStoreDays;
    private String maxSampleTimeSeconds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaxStoreDays() {
        return maxStoreDays;
    }

    public void setMaxStoreDays(String maxStoreDays) {
        this.maxStoreDays = maxStoreDays;
    }

    public String getMaxSampleTimeSeconds() {
        return maxSampleTimeSeconds;
    }

    public void setMaxSampleTimeSeconds(String maxSampleTimeSeconds) {
        this.maxSampleTimeSeconds = maxSampleTimeSeconds;
    }
}
