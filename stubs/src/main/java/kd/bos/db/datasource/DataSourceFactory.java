package kd.bos.db.datasource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.encrypt.Encrypters;

/**
 * Stand-in for the host's kd.bos.db.datasource.DataSourceFactory: the business database instances
 * of this node's accounts, from the instancelist entries of the settings
 * mc.tenant.&lt;tenantnumber&gt;.data (dbtype codes as the management centre sends them:
 * 0 Oracle, 1 PostgreSQL, 2 MySQL).
 */
public class DataSourceFactory {

    /**
     * One entry per instance of each account: [KSQL url, user, plain password, tenant, account id].
     */
    public static List<String[]> getAllDBInstanceDataSource() {
        List<String[]> dataSources = new ArrayList<>();
        JSONArray tenants = JSON.parseArray(System.getProperty("mc.tenant.ids", "[]"));
        for (int t = 0; t < tenants.size(); t++) {
            String tenant = tenants.getJSONObject(t).getString("tenantnumber").trim();
            JSONArray accounts = JSON.parseArray(System.getProperty("mc.tenant." + tenant + ".data", "[]"));
            for (int a = 0; a < accounts.size(); a++) {
                JSONObject account = accounts.getJSONObject(a);
                JSONArray instances = account.getJSONArray("instancelist");
                for (int i = 0; instances != null && i < instances.size(); i++) {
                    JSONObject db = instances.getJSONObject(i);
                    DBConfig config = DBConfig.of(dbType(db.getString("dbtype")), db.getString("dbip"), db.getIntValue("dbport"),
                            db.getString("dbinsatnce"), db.getString("dbschema"), db.getBoolean("isCluster"), db.getString("dburl"));
                    String url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(config.getDBType()).createKsqlConnectionURL(config);
                    dataSources.add(new String[]{url, db.getString("dbuser"), Encrypters.decode(db.getString("dbpassword")),
                            tenant, account.getString("accountid")});
                }
            }
        }
        return dataSources;
    }

    private static DBType dbType(String code) {
        switch (code) {
            case "0":
                return DBType.Oracle;
            case "1":
                return DBType.PostgreSQL;
            case "2":
                return DBType.MySQL;
            default:
                throw new IllegalArgumentException("Unsupported database type code " + code);
        }
    }
}
