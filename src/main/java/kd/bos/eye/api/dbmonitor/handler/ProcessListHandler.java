/*
 * Returns the statements currently running on one monitored database. The handler resolves the
 * instance from the body's address, and for Oracle from the account as well. It copies the
 * connection details into a ProcessExecParam with a default limit and minimum run time. Then it
 * runs the executor matching the instance's stored type. Lookup and type errors reply with their
 * plain message, and other failures are logged and prefixed with "error: ".
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.dbmonitor.service.impl.MySQLProcessListExecutor;
import kd.bos.eye.api.dbmonitor.service.impl.OracleProcessListExecutor;
import kd.bos.eye.api.dbmonitor.service.impl.PostgreSQLProcessListExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 数据库中正在进行的sql记录: the statements running on a monitored database. POST JSON {dbType,
 * address ("host:port"), limit, filterTime (ms), user (Oracle)}.
 */
public class ProcessListHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(ProcessListHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            JSONObject params = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
            String dbType = params.getString("dbType");
            String address = params.getString("address");
            MonitorDBDao dao = new MonitorDBDao();
            // Oracle lookups also match the account, since one Oracle address can be saved with
            // several accounts. The other types match by address alone.
            MonitorDB db = "Oracle".equals(dbType) ? dao.getMonitorDB(address, params.getString("user")) : dao.getMonitorDB(address);
            // An unresolved instance becomes a KDException, which the first catch turns into a
            // reply without an error log.
            if (db == null) {
                throw new KDException(String.format("get db instance failed: %s", address));
            }
            // A fresh parameter object is filled rather than reusing the looked-up instance, so
            // that instance is not changed. id, tenant and accountId are not copied.
            ProcessExecParam param = new ProcessExecParam();
            param.setType(db.getType());
            param.setAddress(db.getAddress());
            param.setSysDBName(db.getSysDBName());
            param.setJdbcDriver(db.getJdbcDriver());
            param.setAccount(db.getAccount());
            param.setPsd(db.getPsd());
            // Example: a body {"dbType":"MySQL","address":"host:3306"} with no limit or filterTime
            // runs with limit 100 and filterTime 0, so every running statement qualifies.
            param.setLimit(params.getInteger("limit") == null ? 100 : params.getInteger("limit"));
            param.setFilterTime(params.getLong("filterTime") == null ? 0L : params.getLong("filterTime"));
            // The executor follows the instance's stored type, not the dbType in the body.
            response.setData(executor(db.getType()).querySQLSnapshot(param));
            response.setCode(Utils.SUCCESS_STATUS_CODE);
            response.setMsg("success");
        } catch (KDException e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("query process list error", e);
            response.setCode(-1);
            response.setMsg("error: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Creates a new executor for each request. An unknown type throws KDException, which handle0
     * reports as code -1 with that message.
     */
    private static ProcessListExecutor executor(String dbType) {
        switch (dbType) {
            case "Oracle":
                return new OracleProcessListExecutor();
            case "MySQL":
                return new MySQLProcessListExecutor();
            case "PostgreSQL":
                return new PostgreSQLProcessListExecutor();
            default:
                throw new KDException("Unsupported database type: " + dbType);
        }
    }
}
