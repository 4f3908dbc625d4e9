/*
 * Counts transactions by status within the report window for every account of the tenant given by
 * tenantId. It returns one map per account, with the account's id and name added.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * The transactions of today of each account of a tenant (parameter tenantId), by status.
 */
public class TenantViewHandler extends DtxHandler {

    /**
     * The history subclass overrides this hook to use a requested window.
     */
    protected Timestamp[] reportWindow(Map<String, String> params) {
        return today();
    }

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = reportWindow(params);
        List<Map<String, Object>> accounts = new ArrayList<>();
        for (Account account : AccountUtils.getAllAccounts(required(params, "tenantId"))) {
            // Each account is queried in its own context by id. If any account fails, for example
            // because it is unknown or its query errors, the whole report fails.
            Map<String, Object> counts = countsByStatus(query(account.getAccountId(), "select fstatus, count(*) as num from t_dtx_transaction "
                    + "where fbegintime >= ? and fbegintime < ? group by fstatus", window[0], window[1]));
            counts.put("accountId", account.getAccountId());
            counts.put("accountName", account.getAccountName());
            accounts.add(counts);
        }
        return accounts;
    }
}
