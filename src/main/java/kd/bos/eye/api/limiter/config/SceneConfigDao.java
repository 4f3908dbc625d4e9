/*
 * Seeds T_MONITOR_RATELIMITER_SCENE from two sources: the bundled JSON array read by parseConfig,
 * and the YAML files that SaasLayer lists for the limiter-scene config type. Both sources turn
 * each scene into a column list and a matching parameter list. Scenes whose code is already
 * stored, as checked by isSceneCodeExist, are skipped. The rest are written through
 * executeInsertLimiterScene, which builds the INSERT and hands it to the metadata statement. Rows
 * are only added, so running again leaves stored scenes unchanged.
 */
package kd.bos.eye.api.limiter.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.config.ConfigSense;
import kd.bos.config.SaasLayer;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class SceneConfigDao {

    private static Log log = LogFactory.getLog(SceneConfigDao.class);
    private static final String INSERT_LIMITER_SCENE_SQL =
            "INSERT INTO T_MONITOR_RATELIMITER_SCENE (%s) VALUES (%S)";
    /**
     * Column order here is the order in which initSceneConfigFromYaml passes its values; the 16
     * names and the 16 placeholders must stay equal in count and order.
     */
    private static final String ALL_FIELDS = "FID,FSCENE_NAME,FSCENE_CODE,FSCENE_TYPE,FLIMIT_TYPE,FRANGE,FTENANT_ISOLATION,FCONCURRENCY,FLOCK_TIMEOUT,FTIMEOUT_KILL_SQL,FSINGLE_USER_LIMIT_1,FSLOW_TIME,FDUPLICATE_WINDOW_TIME,FLIMIT_ENABLE,FCREATED,FUPDATED";
    private static final String ALL_PLACEHOLDERS = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
    private static final String SELECT_SCENE_CODE_SQL = "SELECT FSCENE_CODE FROM T_MONITOR_RATELIMITER_SCENE WHERE FSCENE_CODE = ?";
    private static final String SCENE_CODE_FIELD_NAME = "FSCENE_CODE";
    private static final String SCENE_NAME_FIELD_NAME = "FSCENE_NAME";
    private static final String CREATED_FIELD_NAME = "FCREATED";
    private static final String UPDATED_FIELD_NAME = "FUPDATED";
    private static final String ID_FIELD_NAME = "FID";
    private static final String FILE_NAME = "limiter_scene_config.json";

    /**
     * DO 执行 INSERT SQL
     * @param fields 字段数组
     * @param paramList 参数列表
     */
    public static void executeInsertLimiterScene(String[] fields, List<Object> paramList) {
        // A null or empty fields array falls back to all 16 columns, so paramList must then hold
        // 16 values in ALL_FIELDS order; fields {FID, FSCENE_CODE} instead gives INSERT INTO
        // T_MONITOR_RATELIMITER_SCENE (FID,FSCENE_CODE) VALUES (?,?).
        String fieldStr = ALL_FIELDS;
        String placeholderStr = ALL_PLACEHOLDERS;
        if (fields != null && fields.length > 0) {
            fieldStr = String.join(",", fields);
            placeholderStr = Arrays.stream(fields).map(f -> "?").collect(Collectors.joining(","));
        }
        String sql = String.format(INSERT_LIMITER_SCENE_SQL, fieldStr, placeholderStr);

        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        // The row count returned by executeInsert is not used here.
        executeInsert(dbRequest);
    }

    /**
     * 执行 QUERY、INSERT SQL，检测存储表 T_MONITOR_RATELIMITER_SCENE，导入 resources/scripts/limiter_scene_config.json 中的数据
     * @throws IOException
     */
    public static void initSceneConfig() throws IOException {
        // Nothing in this loop catches exceptions, so a failure on one map ends the method and the
        // maps after it are not inserted.
        List<Map<String, Object>> configList = parseConfig();
        for (Map<String, Object> config : configList) {
            List<String> fields = new ArrayList<>(config.size());
            List<Object> paramList = new ArrayList<>(config.size());
            // Stays empty when the map has no non-null FSCENE_CODE, and the existence check then
            // runs with an empty code.
            String sceneCode = "";
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                // Null values are dropped, so their columns are left out of the INSERT; only a
                // null FID is kept, filled with a newly generated long id.
                if (value == null) {
                    if (ID_FIELD_NAME.equals(key)) {
                        fields.add(key);
                        paramList.add(ID.genLongId());
                    }
                    continue;
                }
                if (SCENE_CODE_FIELD_NAME.equals(key)) {
                    sceneCode = String.valueOf(value);
                }
                if (SCENE_NAME_FIELD_NAME.equals(key)) {
                    String sceneNameStr = String.valueOf(value);
                    // A name such as key:desc is split on colons and resolved through
                    // getSceneResName with the first two parts; a name without a colon is stored
                    // as written.
                    String[] names = sceneNameStr.split(":");
                    value = names.length > 1 ? getSceneResName(names[0], names[1]) : sceneNameStr;
                }
                // Any created or updated value in the file is replaced by the current time, taken
                // separately for each of the two columns.
                if (CREATED_FIELD_NAME.equals(key) || UPDATED_FIELD_NAME.equals(key)) {
                    Date now = new Date();
                    value = new Timestamp(now.getTime());
                }
                // Keys and values are appended in pairs, so columns and parameters stay aligned
                // whatever order the map iterates in.
                fields.add(key);
                paramList.add(value);
            }
            if (!isSceneCodeExist(sceneCode)) {
                executeInsertLimiterScene(fields.stream().toArray(String[]::new), paramList);
            }
        }
    }

    public static void initSceneConfigFromYaml(){
        String[] pathList = SaasLayer.getConfigByType(ConfigSense.LimiterScene);
        for (String path : pathList) {
            try {
                YamlConfig configs = YamlConfigLoader.load(path,YamlConfig.class);
                // A path with no resource behind it is logged and skipped.
                if(configs == null){
                    log.info("Cannot found resource：{}" ,path);
                    continue;
                }

                // A file without a scenes list fails when the loop starts; the outer catch logs it
                // and moves on to the next path.
                List<YamlConfig.Scenes> scenes = configs.getScenes();
                for (YamlConfig.Scenes scene : scenes) {
                    try{
                        // verify throws at the first invalid field, so that scene is logged by the
                        // inner catch and the loop goes on with the next scene.
                        scene.verify();

                        if(!isSceneCodeExist(scene.getScene_code())){
                            Date now = new Date();
                            Timestamp time = new Timestamp(now.getTime());
                            // All 16 values follow ALL_FIELDS order, and one timestamp serves both
                            // FCREATED and FUPDATED.
                            executeInsertLimiterScene(null, Arrays.asList(ID.genLongId(),scene.getScene_name(),scene.getScene_code(),scene.getScene_type(),
                                    scene.getLimit_type(),scene.getRange(),scene.getTenant_isolation(),scene.getConcurrency(),scene.getLock_timeout(),
                                    scene.getTimeout_kill_sql(),scene.getSingle_user_limit(),scene.getSlow_time(),scene.getDuplicate_window_time(),
                                    scene.getLimit_enable(),time,time));
                        }
                    }catch (Exception e){
                        log.error(String.format("initSceneConfigFromYaml save config error. scene_code:%s", scene.getScene_code()), e);
                    }
                }
            } catch (Exception e) {
                log.error(String.format("initSceneConfigFromYaml load config from path error. path:%s",path),e);
            }
        }
    }

    /**
     * DO 执行 SELECT SQL
     * @param sceneCode
     * @return
     */
    public static boolean isSceneCodeExist(String sceneCode) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(SELECT_SCENE_CODE_SQL,
                Collections.singletonList(sceneCode)));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // True when the query returns at least one row; a null result counts as absent.
        return results != null && results.size() > 0;
    }

    static int executeInsert(DBRequest dbRequest) {
        return MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private static String getSceneResName(String key, String desc) {
        return BosRes.get("bos-eye", key, desc);
    }

    /**
     * Reads scripts/limiter_scene_config.json through the current thread's context class loader;
     * if the resource is missing, requireNonNull throws NullPointerException. Lines are joined
     * without line breaks, and the text is cast to a list of maps, one per scene row.
     */
    static List<Map<String, Object>> parseConfig() throws IOException {
        StringBuilder sb = new StringBuilder();
        try (
                InputStream resourceAsStream = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("scripts/" + FILE_NAME);
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream), StandardCharsets.UTF_8);
                // 把resourceAsStream对象封装成bufferedReader对象
                BufferedReader r = new BufferedReader(inputStreamReader)) {
            String line;
            // 读一行就拼接到sb对象当中
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
        }


        return JSONUtils.cast(sb.toString(), List.class);


    }


}
