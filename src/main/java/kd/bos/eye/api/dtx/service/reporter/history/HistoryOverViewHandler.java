/*
 * Reuses the status overview with a window taken from the startTime and endTime parameters instead
 * of today.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.eye.api.dtx.service.reporter.realtime.OverViewHandler;

/**
 * The report of OverViewHandler over the window [startTime, endTime) of the parameters.
 */
public class HistoryOverViewHandler extends OverViewHandler {

    @Override
    protected Timestamp[] reportWindow(Map<String, String> params) {
        // Both parameters are required, unlike in the realtime report.
        return window(params);
    }
}
