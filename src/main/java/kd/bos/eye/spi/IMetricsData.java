/*
 * The dashboard calls query once per widget, and the back end turns the parameter into chart data.
 */
package kd.bos.eye.spi;

/**
 * A metric back end of the dashboard: answers the chart data of one widget query. Back ends are
 * looked up by metric name through the host's ExtensionFactory.
 */
public interface IMetricsData {

    BaseChartData query(BaseQueryParameter parameter);
}
