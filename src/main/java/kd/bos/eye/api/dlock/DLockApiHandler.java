/*
 * Lists the distributed locks of every account that holds locks, optionally filtered by tenant,
 * and in the same request can force-unlock or clear one lock. handle0 parses a JSON POST body into
 * DlockRequest, sets each lock account on the request context in turn, snapshots its locks and
 * builds one row per lock. It acts on the row whose account and path match the request. The reply
 * carries the rows, their count, the handler URL, the lock backend type and all tenant ids, and an
 * operation log entry follows when an unlock or clear path was sent.
 */
package kd.bos.eye.api.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class DLockApiHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log LOG = LogFactory.getLog(DLockApiHandler.class);

    /**
     * Path of this handler, appended to the node's monitor URL to form the "url" returned to the
     * caller.
     */
    private String context;

    public DLockApiHandler(String context) {
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException
    {

        DlockRequest params=null;
        Map<String,Object> response=new HashMap<>(8);
        try {

            //////查询数据
            params= ExchangeVueUtils.parsePostJson(exchange, DlockRequest.class);

            String requestAccountId=params.getAccountId();
            String tenantId=params.getTenantId();
            String unLockPath=params.getUnLockPath();
            String clearPath=params.getClearPath();

            // The "none" lock is built only so that the cast to AbstractDLock can report which
            // accounts hold locks.
            DLock dlock= DLock.create("none");
            String[] accountIds = ((AbstractDLock)dlock).getLockAccountIds();
            String baseUrl = getInnerHandlerUrl();

            List<Map<String, Object>> tableList = new ArrayList(accountIds.length);
            int dLockCount = 0;
            for(String accountId : accountIds) {

                // Each account is set on a fresh request context before its locks are read, so the
                // listing below runs under that account.
                RequestContext.create().setAccountId(accountId);
                // Copying into a TreeMap orders each account's rows by lock path.
                Map<String, DLockInfo> map = new TreeMap(DLock.getAllLockInfo());
                int size = map.size();
                if (size > 0) {
                    // An exception here is logged and drops the rest of this account's rows (and
                    // their count), but the loop goes on with the next account and the reply still
                    // has code 0.
                    try {
                        Account account=AccountUtils.getAccountById(accountId);
                        for(Map.Entry<String, DLockInfo> entry : map.entrySet()) {

                            //增加租户过滤
                            if(!StringUtils.isNotEmpty(tenantId)||(account.getTenantId().equals(tenantId))) {

                                ++dLockCount;

                                Map<String, Object> lockInfo = new HashMap(12);
                                String path=entry.getKey();

                                // The action runs only when both account and path match, and
                                // unlock wins if one path equals both fields; the row is still
                                // built from the snapshot taken before the action.
                                if(accountId.equals(requestAccountId)&&path.equals(unLockPath)) {
                                    DLock.forceUnlock(path);
                                }
                                else if(accountId.equals(requestAccountId)&&path.equals(clearPath)) {
                                    DLock.forceClear(path);
                                }

                                DLockInfo dlockInfo = entry.getValue();
                                lockInfo.put("tenantId", account.getTenantId());
                                lockInfo.put("accountName", account.getAccountName());
                                lockInfo.put("accountNumber", account.getAccountNumber());
                                lockInfo.put("accountId", accountId);
                                lockInfo.put("unLockPath", path);
                                // Both fields carry the same path, so the row can be sent back as
                                // either an unlock or a clear target.
                                lockInfo.put("clearPath", path);
                                lockInfo.put("pttl", dlockInfo.getPttl());
                                lockInfo.put("createTime", dlockInfo.getCreateTime());
                                lockInfo.put("desc", dlockInfo.getDesc());
                                lockInfo.put("instance", dlockInfo.getInstance());
                                lockInfo.put("key", dlockInfo.getKey());
                                lockInfo.put("owner", dlockInfo.getOwner());
                                lockInfo.put("storePath", dlockInfo.getStorePath());
                                lockInfo.put("waitingLocks", dlockInfo.getWaitingLocks());
                                tableList.add(lockInfo);
                            }
                        }
                    } catch (Exception exception) {
                        LOG.error("listing the locks of account " + accountId + " failed", exception);
                        // The count is reset to the rows gathered so far over all accounts, which
                        // keeps it equal to the size of the data list.
                        dLockCount = tableList.size();
                    }
                }
            }

            response.put("url", baseUrl);
            // Defaults to zookeeper; the performance flag is reported only for backends other than
            // redis.
            String dlockType = System.getProperty("DLock.type", "zookeeper");
            response.put("dlockType", dlockType);

            if (!"redis".equals(dlockType)) {
                response.put("performance", System.getProperty("DLock.performance", "false"));
            }

            response.put("code", 0);
            response.put("data",tableList);
            response.put("count",dLockCount);
            response.put("tenantIds",getAllTenantsByCurrentEnv());

            addOpLog(exchange, unLockPath, clearPath);


        } catch (Exception e) {

            // Any failure, including an unparsable body, still yields a JSON reply with code -1
            // and the exception message, without the lock data.
            response.put("code",-1);
            response.put("msg",e.getMessage());
        }

        //写回请求
        writeJson(JSONUtils.toString(response), exchange);
    }

    private String getInnerHandlerUrl() {
        return EyeConfig.getNodeInfo().getMonitorUrl(false) + this.context;
    }

    /**
     * Logs at most one entry, with unlock taking precedence over clear, whether or not a lock
     * matched; the path goes through cleanXSSParam before it is logged.
     */
    private void addOpLog(HttpExchange exchange, String unLockPath, String clearPath) {
        if (unLockPath != null) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DLockApiHandler_1", "分布式锁"), LangRes.get("DLockApiHandler_2", "解锁:") + this.cleanXSSParam(unLockPath));
        } else if (clearPath != null) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DLockApiHandler_1", "分布式锁"), LangRes.get("DLockApiHandler_3", "清理锁:") + this.cleanXSSParam(clearPath));
        }

    }

    /**
     * Gives an empty list when the environment has no tenants.
     */
    private List<String> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        List<String> tenantIds = new ArrayList<>(1);
        if (!tenantInfoList.isEmpty()) {
            for(TenantInfo tenantInfo:tenantInfoList) {
                tenantIds.add(tenantInfo.getId());
            }
        }
        return tenantIds;
    }
}
