/*
 * Immutable point of the average response time chart, holding the raw double and the minute's
 * start for its label.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The average response time (ms) of the minute that starts at timestamp (epoch ms).
 */
public class AverageRt {

    /**
     * Unrounded; IArmorDataImpl rounds it to a whole number for the chart.
     */
    private final double averageRt;

    private final long timestamp;

    public AverageRt(double averageRt, long timestamp) {
        this.averageRt = averageRt;
        this.timestamp = timestamp;
    }

    public double getAverageRt() {
        return averageRt;
    }

    /**
     * The minute as the chart's x axis shows it, HH:mm in the server's zone.
     */
    public String getTimeStr() {
        return new SimpleDateFormat("HH:mm").format(new Date(timestamp));
    }
}
