/*
 * Serves an HTTP request that asks for the execution plan of a SQL statement. The request JSON
 * names the SQL, type, address, schema and user. The handler looks up the stored connection
 * through MonitorDBDao and copies its credentials and address into an ExplainParam. It then passes
 * that to the executor from ExplainExecutorFactory and writes the returned JSON array back in an
 * ApiResponse.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dbmonitor.ExplainExecutorFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.entity.req.ExplainReq;
import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;
import kd.bos.eye.api.dbmonitor.service.SqlExplainExecutor;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Marked deprecated but still usable as a handler.
 */
@Deprecated
public class ExplainHandler extends AbstractHttpHandler {

    private static Log log = LogFactory.getLog(ExplainHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        ApiResponse<Object> response = new ApiResponse<>();
        JSONArray result = new JSONArray(5);
        try {
            ExplainReq postParam = ExchangeVueUtils.parseJsonFromPost(exchange, ExplainReq.class);
            String sql = postParam.getSql();
            String dbType = postParam.getDbType();
            String dbAddress = postParam.getAddress();
            String schema = postParam.getSchema();
            String user = postParam.getUser();
            MonitorDBDao monitorDBDao = new MonitorDBDao();

            MonitorDB dbInfo;
            // Oracle connections are looked up by address and user, all others by address alone. A
            // null dbType throws here and ends up as an "error" response.
            if (dbType.equals("Oracle")){
                //判断是哪一个数据库
                dbInfo = monitorDBDao.getMonitorDB(dbAddress,user);
            }else{
                dbInfo = monitorDBDao.getMonitorDB(dbAddress);
            }
            if (dbInfo!=null){

                // The connection fields come from the stored record. Only the SQL and schema are
                // taken from the request.
                SqlExplainExecutor executor = ExplainExecutorFactory.getInstance().create(dbType);
                ExplainParam param = new ExplainParam();
                param.setAccount(dbInfo.getAccount());
                param.setType(dbInfo.getType());
                param.setAddress(dbInfo.getAddress());
                param.setJdbcDriver(dbInfo.getJdbcDriver());
                param.setPsd(dbInfo.getPsd());
                param.setSql(sql);
                param.setSchema(schema);

                // The plan replaces the result only on success. On every other path the empty
                // array is sent.
                result = executor.explain(param);
                response.setMsg("success");
            }else{
                response.setMsg(String.format("get db instance failed: %s/%s",dbAddress,schema));
            }
        } catch (Exception e) {
            response.setMsg("error");
            log.error("Explain sql:{}",e.getMessage());
        }
        // The code is always 0. The outcome shows only in msg: "success", "get db instance failed:
        // address/schema" or "error".
        response.setCode(0);
        response.setData(result);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
