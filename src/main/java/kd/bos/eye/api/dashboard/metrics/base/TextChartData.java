package kd.bos.eye.api.dashboard.metrics.base;

import kd.bos.eye.spi.BaseChartData;

/**
 * Chart data of a single-value widget: the value as text and its unit.
 */
public class TextChartData extends BaseChartData {
}
