/*
 * Deletes one row of t_dtx_locked_business by the required numeric id parameter, in the account's
 * database. The deletion is written to the operation log.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Releases a locked business record (parameter id) of the account, e.g. one left by a transaction
 * that will not end by itself.
 */
public class DeleteLockedBusinessInfoHandler extends DtxHandler {
    /**
     * The operation logger is shared by all requests and records who deleted which lock.
     */
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        long id = Long.parseLong(required(params, "id"));
        int deleted = update(params, "delete from t_dtx_locked_business where fid = ?", id);
        // If no row matched, the handler fails without writing the operation log, so only real
        // deletions are logged.
        if (deleted == 0) {
            throw new KDException("No locked business " + id);
        }
        // The log message includes the account id and the deleted id. The Chinese texts are the
        // defaults used when LangRes has no entry for the key.
        OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("DeleteLockedBusinessInfoHandler_1", "分布式事务锁定业务"),
                LangRes.get("DeleteLockedBusinessInfoHandler_2", "账套{0}删除锁定记录{1}", params.get("accountId"), String.valueOf(id)));
        // The result is the deleted row count, which is always at least 1 here.
        return deleted;
    }
}
