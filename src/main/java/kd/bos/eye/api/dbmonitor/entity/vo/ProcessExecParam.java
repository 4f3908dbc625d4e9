/*
 * Extends MonitorDB, so the executor receives the connection details together with the query
 * limits.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * A process-list query: the database, at most limit rows, statements running at least filterTime ms.
 */
public class ProcessExecParam extends MonitorDB {
    /**
     * Boxed so an unset value is null. ProcessListHandler fills in 100 for limit and 0 for
     * filterTime when the body leaves them out.
     */
    private Integer limit;
    private Long filterTime;

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Long getFilterTime() {
        return filterTime;
    }

    public void setFilterTime(Long filterTime) {
        this.filterTime = filterTime;
    }
}
