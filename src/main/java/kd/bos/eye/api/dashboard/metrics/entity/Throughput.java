/*
 * Immutable point of the throughput chart, holding the raw request count and the minute's start
 * for its label.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The requests of the minute that starts at timestamp (epoch ms).
 */
public class Throughput {

    /**
     * Unrounded; IArmorDataImpl rounds it for the chart.
     */
    private final double throughput;

    private final long timestamp;

    public Throughput(double throughput, long timestamp) {
        this.throughput = throughput;
        this.timestamp = timestamp;
    }

    public double getThroughput() {
        return throughput;
    }

    /**
     * The minute as the chart's x axis shows it, HH:mm in the server's zone.
     */
    public String getTimeStr() {
        return new SimpleDateFormat("HH:mm").format(new Date(timestamp));
    }
}
