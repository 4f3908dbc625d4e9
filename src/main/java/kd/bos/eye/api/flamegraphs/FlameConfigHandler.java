/*
 * Serves two flame graph configuration endpoints, picked by the path segment after "/config/".
 * getConfig returns the stored record or defaults of 7 days and 30 seconds. saveConfig parses a
 * JSON FlameConfigVO, checks that both values are integers within a range whose upper bounds come
 * from system properties, then inserts a row if none exists or updates the existing one and writes
 * an operation log entry. Database access happens only when the system property isDBConfigured is
 * true; otherwise getConfig returns defaults, and saveConfig stores nothing but still reports
 * success. Replies are ApiResponse JSON with code 0 on success and -1 on failure.
 */
package kd.bos.eye.api.flamegraphs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.vo.FlameConfigVO;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;

/**
 * 火焰图配置相关
 */
@PageAuthCheck
public class FlameConfigHandler extends AbstractHttpHandler {

    private static Log LOGGER = LogFactory.getLog(FlameConfigHandler.class);


    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /** 请求路径形如 .../config/xxx */
    private static final String PLACEHOLDER = "/config/";
    /** 默认最大保存天数 为7天 */
    private static final String DEFAULT_FLAMECONFIG_MAXSTOREDAYS = "7";
    /** 默认最大采样时间为30秒 */
    private static final String DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS = "30";

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        //最大保存天数
        //系统属性: monitor.flamegraph.maxStoreDay
        int maxStoreDayProperty = Integer.getInteger( "monitor.flamegraph.maxStoreDay", 14 );
        //最大采样时间，单位 秒
        //系统属性：monitor.flamegraph.maxSampleTimeSeconds
        int maxSamplingDurationProperty = Integer.getInteger( "monitor.flamegraph.maxSampleTimeSeconds", 36000 );

        ApiResponse<Object> response = new ApiResponse<>();
        // Starts as failure; only the success paths set the code to 0.
        response.setCode(-1);
        Map<String, Object> map = new HashMap<>(4);
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        // For "/x/config/getConfig" the endpoint is "getConfig"; this runs before the try block,
        // so a substring exception here is not turned into a JSON error.
        int pos = reqPath.indexOf( PLACEHOLDER );
        String endPoint = reqPath.substring( pos + PLACEHOLDER.length() );

        try{
            //获取Flame Graph Config配置VO
            if( endPoint.equals( "getConfig" ) ) {
                map.put( "flameConfigVO",getFlameConfigVO() );
                response.setCode( 0 );
                response.setData( map );
                writeJson(JSONUtils.toString( response ), exchange);
                return;
            }

            //查看填入的Flame Graph Config配置信息填写内容是否合法，如果合法则写入数据库
            if( endPoint.equals( "saveConfig" ) ) {

                FlameConfigVO flameConfigVOparam = ExchangeVueUtils.parseJsonFromPost(exchange, FlameConfigVO.class);
                if( flameConfigVOparam == null ) {
                    response.setMsg(LangRes.get( "FlameConfigHandler_0", "参数为空" ) );
                    writeJson(JSONUtils.toString( response ), exchange);
                    return;
                }

                // Both fields arrive as strings and both are required; either one missing is
                // rejected before parsing.
                if( flameConfigVOparam.getMaxStoreDays() == null || flameConfigVOparam.getMaxSampleTimeSeconds() == null ) {
                    response.setMsg(LangRes.get( "FlameConfigHandler_1", "非法输入" ) );
                    writeJson(JSONUtils.toString( response ), exchange);
                    return;
                }

                //对参数进行数值转换
                int maxStoreDayParam;
                int maxSamplingDurationParam;
                try{
                    // Values such as "7.5" or " 7" throw NumberFormatException and get the same
                    // "invalid input" reply.
                    maxStoreDayParam = Integer.parseInt( flameConfigVOparam.getMaxStoreDays() );
                    maxSamplingDurationParam = Integer.parseInt( flameConfigVOparam.getMaxSampleTimeSeconds() );
                }catch(NumberFormatException ex) {
                    response.setMsg(LangRes.get( "FlameConfigHandler_1", "非法输入" ) );
                    writeJson(JSONUtils.toString( response ), exchange);
                    return;
                }

                //最大保存时长不能超过系统参数规定，最小7天
                if( maxStoreDayParam < 7 || maxStoreDayParam > maxStoreDayProperty ) {
                    response.setMsg(LangRes.get( "FlameConfigHandler_2", "最大保存时长非法输入，请检查" ) );
                    writeJson(JSONUtils.toString( response ), exchange);
                    return;
                }
                //最大采样时间不能超过系统参数规定，最低30秒
                if( maxSamplingDurationParam < 30 || maxSamplingDurationParam > maxSamplingDurationProperty ) {
                    response.setMsg(LangRes.get( "FlameConfigHandler_4", "最大采样时间非法输入，请检查" ) );
                    writeJson(JSONUtils.toString( response ), exchange);
                    return;
                }

                // The user name is taken from the session entry stored under the request's token
                // and is recorded as creator or updater.
                Map<String, String> userInfo = SessionStore.get().get(EyeAuther.getToken(exchange));
                String userName = userInfo.get("user");

                // A null here means "no row yet" and selects the insert path; without a database
                // it is always null, so the insert path runs and writes nothing.
                FlameConfigVO flameConfigVOfromDB = getFlameConfigVOFromDB();
                //查看是否是第一次进行配置
                if( flameConfigVOfromDB == null ) {
                    insertFlameConfigVO( userName,flameConfigVOparam );
                    OPLOGGER.opLog( exchange, OpType.ADD, LangRes.get( "FlameConfigHandler_3", "火焰图配置" ), LangRes.get( "FlameConfigHandler_5", "新增火焰图配置" ));
                }else{
                    // Copies the existing fid so the update's WHERE clause targets the stored row.
                    flameConfigVOparam.setId( flameConfigVOfromDB.getId() );
                    updateFlameConfigVO( userName,flameConfigVOparam );
                    OPLOGGER.opLog( exchange, OpType.EDIT, LangRes.get( "FlameConfigHandler_3", "火焰图配置" ), LangRes.get( "FlameConfigHandler_6", "更新火焰图配置" ));
                }

                // Echoes the submitted values (with the id on update) instead of re-reading the
                // database.
                map.put( "flameConfigVO",flameConfigVOparam );
                response.setCode( 0 );
                response.setData( map );
                writeJson(JSONUtils.toString( response ), exchange);

                return;
            }

        }catch(Exception e){
            // Also catches the KDException thrown by the database helpers, so database failures
            // become code -1 replies that include the exception message.
            LOGGER.error( "flameConfig exception", e );
            response.setCode( -1 );
            response.setMsg( "flameConfig exception, message: " + e.getMessage() );
            writeJson(JSONUtils.toString( response ), exchange);
            return;
        }

    }

    /**
     * 如果没有插入就插入，以后使用更新
     * @param userName 用户名
     * @param flameConfigVO vo
     * @return 插入的记录条数
     */
    private int insertFlameConfigVO(String userName,FlameConfigVO flameConfigVO) {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // otherwise 0 rows are reported.
        if (Boolean.getBoolean("isDBConfigured")) {
            return insertFromDB(userName,flameConfigVO);
        }
        return 0;
    }

    /**
     * 配置配置信息入库
     * @param userName 用户名
     * @param flameConfigVO vo
     * @return 插入的记录条数
     */
    private int insertFromDB(String userName,FlameConfigVO flameConfigVO) {
        DBRequest dbRequest = new DBRequest();
        String insertSql = "insert into t_monitor_flameconfig(fid,fmaxstoredays,fmaxSampleTimeSeconds,fcreatoruser,fcreatetime,fupdateuser,fupdatetime) values (?,?,?,?,?,?,?)";
        List<Object> insertList = new ArrayList<>(7);
        // The values follow the seven placeholders in order, with a new fid from DB.genLongId; the
        // integers are parsed again and rely on the handler having already validated them.
        Collections.addAll(insertList,
                new Serializable[]{DB.genLongId("T_MONITOR_FLAMECONFIG"),
                Integer.parseInt(flameConfigVO.getMaxStoreDays()),
                Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()),
                userName,
                LocalDateTime.now(),
                userName,
                LocalDateTime.now()}
        );
        DBRequest.InsertRequest insertRequest = new DBRequest.InsertRequest(insertSql, insertList);
        dbRequest.setInsertRequest(insertRequest);
        int insertSize;
        try {
            // Any failure is wrapped in a KDException with paramError, which handle0 turns into an
            // error reply.
            insertSize = MetadataFactory.getStatement().executeInsert(dbRequest);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
        return insertSize;
    }

    /**
     * 如果有记录那么进行更新
     * @param userName 用户名
     * @param flameConfigVO vo
     * @return 更新的记录条数
     */
    private int updateFlameConfigVO(String userName,FlameConfigVO flameConfigVO) {
        if (Boolean.getBoolean("isDBConfigured")) {
            return updateFromDB(userName,flameConfigVO);
        }
        return 0;
    }

    /**
     * 更新数据库中的配置信息
     * @param userName 用户名
     * @param flameConfigVO vo
     * @return 更新的记录条数
     */
    private int updateFromDB(String userName,FlameConfigVO flameConfigVO) {
        DBRequest dbRequest = new DBRequest();
        String updateSql = "update t_monitor_flameconfig set fmaxstoredays=?,fmaxSampleTimeSeconds=?,fupdateuser=?,fupdatetime=? where fid = ?";
        List<Object> updateList = new ArrayList<>(5);
        // The order must match the placeholders, with the id last for "where fid = ?".
        Collections.addAll(updateList,
                new Serializable[]{Integer.parseInt(flameConfigVO.getMaxStoreDays()),
                Integer.parseInt(flameConfigVO.getMaxSampleTimeSeconds()),
                userName,
                LocalDateTime.now(),
                flameConfigVO.getId()}
        );
        DBRequest.UpdateRequest updateRequest = new DBRequest.UpdateRequest(updateSql, updateList);
        dbRequest.setUpdateRequest(updateRequest);
        int updateSize;
        try {
            updateSize = MetadataFactory.getStatement().executeUpdate(dbRequest);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
        return updateSize;
    }

    /**
     * 查看数据库中是否有配置记录
     * @return 有则返回配置记录，无则返回 null
     */
    private static FlameConfigVO getFlameConfigVOFromDB() {
        // Unlike getFlameConfigVO, this returns null rather than defaults, so the handler can tell
        // that no record exists yet.
        if (Boolean.getBoolean("isDBConfigured")) {
            return getFromDB();
        }
        return null;
    }

    /**
     * 获取 FlameConfigVO，数据库中无记录时返回默认配置
     */
    public static FlameConfigVO getFlameConfigVO() {
        // Falls back to defaults both when no database is configured and when the table has no
        // row.
        if (Boolean.getBoolean("isDBConfigured")) {
            FlameConfigVO resultFlameConfigVO = getFromDB();
            if(resultFlameConfigVO!=null) {
                return resultFlameConfigVO;
            }

        }
        return getDefaultFlameConfigVO();
    }

    /**
     * 获取默认的VO
     */
    private static FlameConfigVO getDefaultFlameConfigVO() {
        FlameConfigVO flameConfigVO = new FlameConfigVO();
        // The defaults of "7" and "30" equal the minimums that saveConfig accepts.
        flameConfigVO.setMaxStoreDays( DEFAULT_FLAMECONFIG_MAXSTOREDAYS );
        flameConfigVO.setMaxSampleTimeSeconds( DEFAULT_FLAMECONFIG_MAXSAMPLETIMESECONDS );
        return flameConfigVO;
    }

    /**
     * 从数据库中获取配置记录
     * @return FlameConfigVO
     */
    private static FlameConfigVO getFromDB() {
        DBRequest dbRequest = new DBRequest();
        // The query has no filter or ordering, and only the first returned row is used, so the
        // table is treated as holding a single configuration.
        String querySql = "select fid,fmaxstoredays,fmaxSampleTimeSeconds from t_monitor_flameconfig";
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, new ArrayList<>()));
        List<Result> resultList;

        try {
            resultList = MetadataFactory.getStatement().executeQuery(dbRequest);
            if( CollectionUtils.isNotEmpty( resultList ) ) {
                Result result = resultList.get( 0 );
                FlameConfigVO flameConfigVO = new FlameConfigVO();
                // fid is read as a string and parsed; a non-numeric value throws and is wrapped
                // below.
                flameConfigVO.setId( Long.parseLong( result.getString( "fid" ) ) );
                flameConfigVO.setMaxStoreDays( result.getString( "fmaxstoredays" ) );
                flameConfigVO.setMaxSampleTimeSeconds( result.getString( "fmaxsampletimeseconds" ) );
                return flameConfigVO;
            }else{
                return null;
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.paramError, e);
        }
    }

}
