/*
 * Counts the account's transactions per scene and status within the report window, which is today
 * unless a subclass overrides it. The result is one map per scene holding the scene name, each
 * status's count and the total.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * The account's transactions of today by scene and status.
 */
public class SceneViewHandler extends DtxHandler {

    /**
     * The history subclass overrides this hook to use a requested window.
     */
    protected Timestamp[] reportWindow(Map<String, String> params) {
        return today();
    }

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = reportWindow(params);
        Map<Object, Map<String, Object>> scenes = new LinkedHashMap<>();
        for (Map<String, Object> row : query(params, "select fscene, fstatus, count(*) as num from t_dtx_transaction "
                + "where fbegintime >= ? and fbegintime < ? group by fscene, fstatus order by fscene", window[0], window[1])) {
            // The first row of a scene creates its map with a total of 0. Because the rows are
            // ordered by fscene, the scenes come out in that order.
            Map<String, Object> scene = scenes.computeIfAbsent(row.get("fscene"), name -> {
                Map<String, Object> counts = new LinkedHashMap<>();
                counts.put("scene", name);
                counts.put("total", 0L);
                return counts;
            });
            long num = ((Number) row.get("num")).longValue();
            scene.put(String.valueOf(row.get("fstatus")), num);
            // Each status row adds to the running total. For example, rows (A, SUCCESS, 3) and (A,
            // FAILED, 1) give {scene: A, total: 4, SUCCESS: 3, FAILED: 1}.
            scene.put("total", (Long) scene.get("total") + num);
        }
        return scenes.values();
    }
}
