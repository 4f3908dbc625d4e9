/*
 * Manages the saved monitor-database instances through one POST endpoint. The permission check
 * runs first. Then the body's requestType selects add, edit, delete or a plain list, and the write
 * goes through MonitorDBDao. Every successful reply, whatever the action, carries the full
 * instance list after the write plus the supported database types, with all passwords cleared.
 * Failures, including a missing permission, become code -1 with the exception message.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * The database instances the DB monitor may connect to. POST JSON {requestType: 0 add, 1 list,
 * 2 edit, 3 delete; id, type, address, sysDBName, account, psd (encrypted with the "DBConfig" key)}.
 * Every reply lists the saved instances and those of this node's data sources, without passwords.
 */
public class DataBaseManageHandler extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(DataBaseManageHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            JSONObject params = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
            // A missing body is treated as a list request, which also keeps the later params uses
            // out of reach when params is null.
            String requestType = params == null ? "1" : params.getString("requestType");
            // The permission is checked per action, so a user may be allowed to list but not to
            // add or delete.
            if (!EyeAuther.checkPermission(exchange, "dbManager", requestType)) {
                throw new KDException("No permission!");
            }
            MonitorDBDao dao = new MonitorDBDao();
            // Add and edit share the parsing and the password handling and differ only in the DAO
            // call.
            if ("0".equals(requestType) || "2".equals(requestType)) {
                MonitorDB db = params.toJavaObject(MonitorDB.class);
                // The page sends the password encrypted with Utils.CACHE_KEY. It is decrypted here
                // and re-encoded with Encrypters for storage, which JDBCConnectionHelper reverses
                // when connecting.
                db.setPsd(Encrypters.encode(MonitorLoginUtils.getDecryptPassword(Utils.CACHE_KEY, db.getPsd())));
                if ("0".equals(requestType)) {
                    dao.add(db);
                } else {
                    dao.update(params.getLongValue("id"), db);
                }
                // The log entry names the instance by its address.
                OPLOGGER.opLog(exchange, "0".equals(requestType) ? OpType.ADD : OpType.EDIT, "数据库管理", db.getAddress());
            } else if ("3".equals(requestType)) {
                dao.delete(params.getLongValue("id"));
                // The logged address comes from the request body, not from the deleted row.
                OPLOGGER.opLog(exchange, OpType.DELETE, "数据库管理", params.getString("address"));
            }
            // Read after the write, so the reply already shows the added, edited or removed
            // instance.
            List<MonitorDB> dbs = dao.list();
            List<MonitorDB> all = new ArrayList<>(dbs);
            // Utils.getNotSavedInMC receives the saved list, and its result is appended after the
            // saved entries.
            all.addAll(Utils.getNotSavedInMC(dbs));
            // Cleared on every entry, saved or not, before serialization, so no password leaves in
            // the reply.
            all.forEach(db -> db.setPsd(null));
            // Sized for its two keys: the instance list and the supported types.
            Map<String, Object> data = new HashMap<>(2);
            data.put(Utils.DB_LIST_KEY, all);
            data.put(Utils.SUPPORT_DB_LIST_KEY, Utils.getSupportDbTypes());
            response.setCode(Utils.SUCCESS_STATUS_CODE);
            response.setData(data);
        } catch (Exception e) {
            log.error("database manage error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
