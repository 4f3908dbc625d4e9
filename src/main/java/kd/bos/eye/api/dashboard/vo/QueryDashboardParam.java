/*
 * Carries the two list filters as plain strings; either may be null when the request leaves it
 * out, and the bean itself does not check that home is "1" or "0".
 */
package kd.bos.eye.api.dashboard.vo;

/**
 * Filters of the dashboard list: home ("1" home dashboards, "0" the others) and a keyword of the
 * title or remark.
 */
public class QueryDashboardParam {

    private String home;

    private String keyWord;

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
