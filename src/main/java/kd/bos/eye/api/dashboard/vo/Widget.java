/*
 * Carries one row of t_monitor_widgets between the table and the page as a plain bean.
 * QueryWidgetsHandler fills every field from the columns. SaveWidgetsHandler writes title, type,
 * metrics and config, and writes id only for a new row. DeleteWidgetsHandler reads only the id.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * A widget that dashboards place in their layout: a chart of a type that shows one metric, with
 * its options as JSON (config).
 */
public class Widget {

    private String id;

    private String title;

    private String type;

    /**
     * Stored in fmetrics and returned exactly as given; the handlers do not parse it.
     */
    private String metrics;

    /**
     * Stored in fconfig as text; nothing here checks that it is valid JSON.
     */
    private String config;

    /**
     * Filled only when a row is read. On save the database's now() sets fcreated and fupdated, so
     * values sent in the body are ignored.
     */
    private String created;

    private String updated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
