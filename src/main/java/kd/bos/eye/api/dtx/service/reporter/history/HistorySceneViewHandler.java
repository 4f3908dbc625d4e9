/*
 * Reuses the per-scene counts with a window taken from the startTime and endTime parameters
 * instead of today.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.eye.api.dtx.service.reporter.realtime.SceneViewHandler;

/**
 * The report of SceneViewHandler over the window [startTime, endTime) of the parameters.
 */
public class HistorySceneViewHandler extends SceneViewHandler {

    @Override
    protected Timestamp[] reportWindow(Map<String, String> params) {
        // Both parameters are required, unlike in the realtime report.
        return window(params);
    }
}
