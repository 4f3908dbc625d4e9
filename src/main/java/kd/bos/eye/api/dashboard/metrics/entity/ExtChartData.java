/*
 * Data of series and table widgets, filled by IArmorDataImpl, which sets all three collections
 * even when they are empty.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.util.List;
import java.util.Map;

import kd.bos.eye.spi.BaseChartData;

/**
 * Chart data of a series or table widget: the legend (series names or column heads), the x axis
 * and, per series name or row number, the values.
 */
public class ExtChartData extends BaseChartData {

    private List<String> legend;

    private List<String> xData;

    /**
     * Each key matches a legend entry, and index i of its list pairs with index i of xData, as
     * IArmorDataImpl builds them.
     */
    private Map<String, List<Object>> yData;

    public List<String> getLegend() {
        return legend;
    }

    public void setLegend(List<String> legend) {
        this.legend = legend;
    }

    public List<String> getxData() {
        return xData;
    }

    public void setxData(List<String> xData) {
        this.xData = xData;
    }

    public Map<String, List<Object>> getyData() {
        return yData;
    }

    public void setyData(Map<String, List<Object>> yData) {
        this.yData = yData;
    }
}
