package kd.bos.dc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/**
 * Stand-in for the host's kd.bos.dc.utils.AccountUtils: the tenants and accounts of this
 * environment, as the management centre hands them to the host in the settings mc.tenant.ids
 * ([{tenantnumber}]) and mc.tenant.&lt;tenantnumber&gt;.data ([{accountid, accountnumber,
 * accountname, instancelist}]).
 */
public class AccountUtils {

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenants = new ArrayList<>();
        for (String tenant : tenantNumbers()) {
            tenants.add(new TenantInfo(tenant));
        }
        return tenants;
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String tenant : tenantNumbers()) {
            accounts.addAll(getAllAccounts(tenant));
        }
        return accounts;
    }

    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = new ArrayList<>();
        JSONArray data = JSON.parseArray(System.getProperty("mc.tenant." + tenantId + ".data", "[]"));
        for (int i = 0; i < data.size(); i++) {
            JSONObject account = data.getJSONObject(i);
            accounts.add(new Account(tenantId, account.getString("accountid"), account.getString("accountnumber"), account.getString("accountname")));
        }
        return accounts;
    }

    public static Account getAccountById(String accountId) {
        return getAllAccountsOfCurrentEnv().stream().filter(a -> a.getAccountId().equals(accountId)).findFirst().orElse(null);
    }

    private static List<String> tenantNumbers() {
        JSONArray tenants = JSON.parseArray(System.getProperty("mc.tenant.ids", "[]"));
        return tenants.stream().map(t -> ((JSONObject) t).getString("tenantnumber").trim()).collect(Collectors.toList());
    }
}
