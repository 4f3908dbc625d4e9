/*
 * Carries one owner-to-dashboard link between the page and the handlers as a plain bean with
 * getters and setters; nothing in it checks its values.
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * A dashboard linked to an owner, in the owner's order (sort). Type 1 adds the link, any other
 * type removes it.
 */
public class DashboardRelation {

    private String id;

    private String owner;

    private String dashboardId;

    /**
     * Held as a primitive int, so a link object whose type was never set reads as 0, which falls
     * under the removing case rather than adding.
     */
    private int type;

    /**
     * Also a primitive int, so an unset sort is 0.
     */
    private int sort;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
