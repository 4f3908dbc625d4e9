/*
 * Carries one widget's answer from a metric back end to the dashboard as a mutable bean. Every
 * field starts null and is filled only through its setter, so readers must allow for any field
 * left unset.
 */
package kd.bos.eye.spi;

/**
 * The chart data a metric back end answers: the metric, a title, and a text with its unit.
 */
public class BaseChartData {

    private String metrics;

    private String title;

    private String text;

    private String unit;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
