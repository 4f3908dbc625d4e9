/*
 * Reuses the per-account counts of a tenant with a window taken from the startTime and endTime
 * parameters instead of today.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.eye.api.dtx.service.reporter.realtime.TenantViewHandler;

/**
 * The report of TenantViewHandler over the window [startTime, endTime) of the parameters.
 */
public class HistoryTenantViewHandler extends TenantViewHandler {

    @Override
    protected Timestamp[] reportWindow(Map<String, String> params) {
        // Both parameters are required, unlike in the realtime report.
        return window(params);
    }
}
