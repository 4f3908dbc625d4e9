/*
 * Carries a rule together with the paging and search fields of a rule-page request, so one request
 * maps onto a single object.
 */
package kd.bos.eye.api.log.ruleconfig;

/**
 * A log rule as the rule page sends and lists it, with the request: requestType 0 lists, 1 adds,
 * 2 edits, 3 deletes; the list's page (from 1) and size, the rule name searched for (searchKey),
 * and the range of change times (startDate, endDate: yyyy-MM-dd HH:mm:ss).
 */
public class LogRuleParamVo extends LogRuleVo {
    /**
     * An int, so a request that sends no type holds 0, a listing. updateLogRule deletes on 3 and
     * saves on any other value.
     */
    private int requestType;
    private int page;
    private int size;
    private String searchKey;
    /**
     * startDate and endDate are kept as text; this class does not parse them.
     */
    private String startDate;
    private String endDate;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
