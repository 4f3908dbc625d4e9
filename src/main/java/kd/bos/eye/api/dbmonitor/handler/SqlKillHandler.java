/*
 * Serves an HTTP request that stops a running database session or query. It reads the id, serial,
 * type and address from a JSON payload and checks that both id and serial are all digits. It then
 * takes the stored credentials for the address from MonitorDBDao and hands a KillSqlParam to the
 * SqlKiller that SqlKillerFactory gives for the type. Every failure becomes a message in the
 * response, whose code is always 0.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.dbmonitor.SqlKillerFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class SqlKillHandler extends AbstractHttpHandler {

    private static Log log = LogFactory.getLog(SqlKillHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = ExchangeVueUtils.parsePostParameters(exchange);
            // The JSON body arrives as a form-parameter key, so the first key is parsed as the
            // payload. An empty body makes this throw, and the response says "error".
            JSONObject obj = JSONObject.parseObject(params.keySet().toArray()[0].toString());
            // A missing field makes toString throw, and that also ends as "error".
            String id = obj.get("id").toString();
            String serial = obj.get("serial").toString();
            String dbType = obj.get("dbType").toString();
            //MySQL 是 127.0.0.1:3306
            String dbAddress = obj.get("address").toString();

            if (id!=null){
                // A non-numeric id or serial throws here before any database lookup, so the
                // request ends as "error".
                verifySSRF(id);
            }
            if (serial!=null){
                verifySSRF(serial);
            }

            MonitorDBDao monitorDBDao = new MonitorDBDao();
            MonitorDB dbInfo = monitorDBDao.getMonitorDB(dbAddress);
            if (dbInfo!=null){
                MonitorDB monitorDBInfo = monitorDBDao.getMonitorDB(dbAddress);
                if (monitorDBInfo!=null){
                    SqlKiller executor = SqlKillerFactory.getInstance().create(dbType);
                    KillSqlParam param = new KillSqlParam();
                    param.setAccount(monitorDBInfo.getAccount());
                    param.setSysDBName(monitorDBInfo.getSysDBName());
                    // The one id fills id, pid and sid, so whichever of these the chosen killer
                    // reads holds it.
                    param.setId(id);
                    //MySQL
                    param.setPid(id);
                    param.setSid(id);
                    param.setSerial_(serial);

                    param.setType(monitorDBInfo.getType());
                    param.setAddress(monitorDBInfo.getAddress());
                    param.setJdbcDriver(monitorDBInfo.getJdbcDriver());
                    param.setPsd(monitorDBInfo.getPsd());
                    executor.kill(param);
                }
                // "success" means kill returned without throwing.
                response.setMsg("success");
            }else{
                response.setMsg(String.format("get db instance failed: %s",dbAddress));
            }
        } catch (Exception e) {
            // A message mentioning pg_signal_backend is reported as that word alone, and
            // everything else as "error".
            if (e.getMessage() != null && e.getMessage().contains("pg_signal_backend")){
                response.setMsg("pg_signal_backend");
            } else {
                response.setMsg("error");
            }
            log.error("kill sql:{}",e.getMessage());
        }
        response.setCode(0);
        writeJson(JSONUtils.toString(response), exchange);
    }


    /**
     * Validate sid,pid and serial to prevent SSRF attack
     * @param queryId validate string
     */
    public static void verifySSRF(String queryId){
        // The whole string must be one or more digits, so "123" passes while "12a", "-1" and ""
        // throw IllegalArgumentException.
        if (!queryId.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid id: " + queryId);
        }
    }

}
