/*
 * Lists the scenes of T_MONITOR_RATELIMITER_SCENE on every request. On an edit it first validates
 * the posted scene, updates its row by scene_code, bumps the change key through
 * LimiterSceneManager and writes an op-log entry. The edit runs before the listing, so a
 * successful edit's reply already holds the new values. Any failure, whether in parsing,
 * validation, the update or the listing, becomes code -1 with the exception's message, and the
 * reply is still written.
 */
package kd.bos.eye.api.limiter;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.limiter.config.YamlConfig;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 限流场景信息: the rate-limiter scenes. ".../ratelimiter" and ".../ratelimiter/list" list them;
 * ".../ratelimiter/edit" takes a scene (the fields of the scene YAML files, scene_code naming it),
 * checks it as the YAML loader does, saves it and tells every node.
 */
public class LimiterSceneHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(LimiterSceneHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /** The columns of a scene, by the field names of the scene files. */
    private static final String[][] COLUMNS = {{"scene_name", "FSCENE_NAME"}, {"scene_code", "FSCENE_CODE"},
            {"scene_type", "FSCENE_TYPE"}, {"limit_type", "FLIMIT_TYPE"}, {"range", "FRANGE"}, {"tenant_isolation", "FTENANT_ISOLATION"},
            {"concurrency", "FCONCURRENCY"}, {"lock_timeout", "FLOCK_TIMEOUT"}, {"timeout_kill_sql", "FTIMEOUT_KILL_SQL"},
            {"single_user_limit", "FSINGLE_USER_LIMIT_1"}, {"slow_time", "FSLOW_TIME"}, {"duplicate_window_time", "FDUPLICATE_WINDOW_TIME"},
            {"limit_enable", "FLIMIT_ENABLE"}, {"created", "FCREATED"}, {"updated", "FUPDATED"}};

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // Only a path ending in /edit writes; the list paths, and any other path routed here,
            // only read.
            if (exchange.getRequestURI().getPath().endsWith("/edit")) {
                YamlConfig.Scenes scene = ExchangeVueUtils.parseJsonFromPost(exchange, YamlConfig.Scenes.class);
                // verify runs before the database is touched, so an invalid scene changes nothing
                // and no node is told.
                scene.verify();
                DBRequest request = new DBRequest();
                // scene_code is the key and is never updated, FCREATED is left as it is, and
                // FUPDATED takes the server's current time. The value list must stay in the same
                // order as the placeholders.
                request.setUpdateRequest(new DBRequest.UpdateRequest("UPDATE T_MONITOR_RATELIMITER_SCENE SET FSCENE_NAME = ?, FSCENE_TYPE = ?, "
                        + "FLIMIT_TYPE = ?, FRANGE = ?, FTENANT_ISOLATION = ?, FCONCURRENCY = ?, FLOCK_TIMEOUT = ?, FTIMEOUT_KILL_SQL = ?, "
                        + "FSINGLE_USER_LIMIT_1 = ?, FSLOW_TIME = ?, FDUPLICATE_WINDOW_TIME = ?, FLIMIT_ENABLE = ?, FUPDATED = ? WHERE FSCENE_CODE = ?",
                        Arrays.asList(scene.getScene_name(), scene.getScene_type(), scene.getLimit_type(), scene.getRange(),
                                scene.getTenant_isolation(), scene.getConcurrency(), scene.getLock_timeout(), scene.getTimeout_kill_sql(),
                                scene.getSingle_user_limit(), scene.getSlow_time(), scene.getDuplicate_window_time(), scene.getLimit_enable(),
                                new Timestamp(System.currentTimeMillis()), scene.getScene_code())));
                // Zero rows means no scene has that code, so an edit cannot create a scene.
                if (MetadataFactory.getStatement().executeUpdate(request) == 0) {
                    throw new KDException("No scene " + scene.getScene_code());
                }
                // Nodes are told only after the row has changed, so when they reload they read the
                // saved values.
                LimiterSceneManager.notifyChanged();
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("LimiterSceneHandler_1", "限流场景"), scene.getScene_code());
            }
            // The listing is the reply for every path, edit included.
            response.setData(listScenes());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("rate limiter scene error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Written in both branches, so the client always gets a JSON reply.
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Reads all rows ordered by scene code; every value, numeric or not, comes back as the string
     * getString gives, and id is taken from FID.
     */
    private static List<Map<String, String>> listScenes() {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("SELECT * FROM T_MONITOR_RATELIMITER_SCENE ORDER BY FSCENE_CODE", Collections.emptyList()));
        List<Map<String, String>> scenes = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
            Map<String, String> scene = new LinkedHashMap<>();
            scene.put("id", row.getString("FID"));
            for (String[] column : COLUMNS) {
                scene.put(column[0], row.getString(column[1]));
            }
            scenes.add(scene);
        }
        return scenes;
    }
}
