/*
 * Small date and number helpers shared by the metric queries.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helpers of the metric queries.
 */
public class MetricsUtils {

    /**
     * The daily indices that hold [start, end]: prefix + yyyy-MM-dd for each local day from the
     * start's day to the end's day, e.g. "c1-metrics-2024-05-01".
     */
    public static String[] getIndices(String prefix, Date start, Date end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        // Moving the start to local midnight makes the last day count: from day 1 15:00 to day 2
        // 09:00 the loop yields day 1 and day 2, then stops at day 3 00:00.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<String> indices = new ArrayList<>();
        // A start on a later day than end yields an empty array.
        while (!day.getTime().after(end)) {
            indices.add(prefix + format.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return indices.toArray(new String[0]);
    }

    /**
     * The value rounded to the nearest int.
     */
    public static int floatToInt(float value) {
        // Rounds half up, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }
}
