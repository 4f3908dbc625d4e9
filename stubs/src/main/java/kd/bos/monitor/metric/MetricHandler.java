package kd.bos.monitor.metric;

/**
 * Stand-in for the host's kd.bos.monitor.metric.MetricHandler, the host monitor's metric page
 * handler; here only its class is used, to load the pages on the classpath.
 */
public class MetricHandler {
}
