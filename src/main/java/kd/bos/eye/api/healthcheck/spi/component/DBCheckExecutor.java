/*
 * Checks each distinct database instance configured for the tenants in JVM system properties by
 * opening a connection and running "select 1". getDBConfig gathers the instance entries of every
 * tenant and drops repeats through DbConfigList. check then turns each remaining entry into a
 * connection URL and credentials, times the query and records a result for that entry. A failure
 * while building the URL, connecting or querying becomes an error result for that entry instead of
 * ending the loop, so one unreachable instance does not hide the others.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.DBConfig;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.KDDriverUtil;

/**
 * DBCheckExecutor
 * description: DB check implement class.
 **/
public class DBCheckExecutor implements HealthCheck {

    @Override
    public List<CheckResult> check(){
        // Entries come back already de-duplicated, so an instance listed by several tenants is
        // checked once.
        List<JSONObject> list = getDBConfig();
        int size = list.size();
        List<CheckResult> results = new ArrayList<>(size);
        for(int i=0; i<size; i++){
            JSONObject instance = list.get(i);
            Properties properties = new Properties();
            // The key is read exactly as spelled here. It must also match the key used in
            // DbConfigList.contains.
            String dbInstance = instance.getString("dbinsatnce");
            String dbSchema = instance.getString("dbschema");
            String dbIp = instance.getString("dbip");
            // getIntValue yields 0 when dbport is absent, so the address label then shows port 0.
            int dbPort = instance.getIntValue("dbport");
            String dbUser = instance.getString("dbuser");
            Boolean isCluster = instance.getBoolean("isCluster");
            String clusterDbUrl = instance.getString("dburl");

            // Label for every result of this entry, built before anything can fail so error
            // results carry it too; for example ip "host", port 1521, instance "inst" and user
            // "usr" give "host:1521/inst$usr".
            String dbAddress = dbIp + ":" + dbPort + "/" + dbInstance +  "$" + dbUser;
            try {
                String dbTypeParam = instance.getString("dbtype");

                // An unknown type code makes getDBType throw, and the outer catch reports it as an
                // error result.
                DBType dbType = getDBType(dbTypeParam);
                DBConfig dbc = DBConfig.of(dbType, dbIp, dbPort, dbInstance, dbSchema, isCluster, clusterDbUrl);
                // The URL format is chosen by the adaptation factory for the resolved type, from
                // the host, port, instance, schema and cluster URL held in DBConfig.
                String url = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType()).createKsqlConnectionURL(dbc);

                //Check time-consuming
                long start = System.currentTimeMillis();

                // Timing started just before this, after URL creation, so the measured time covers
                // setting properties, connecting and the query but not URL building.
                properties.setProperty( "url" , url);
                // The configured password is stored encoded and is decoded only into these
                // connection properties.
                properties.setProperty( "password" , Encrypters.decode(instance.getString("dbpassword")));
                properties.setProperty("user", dbUser);

                // Try-with-resources closes the result set, statement and connection in reverse
                // order even when the query fails.
                try (
                        Connection connection = KDDriverUtil.connect(url, properties);
                        PreparedStatement st = connection.prepareStatement("select 1");
                        ResultSet rs = st.executeQuery();
                ){
                    if (rs.next()) {
                        // The value is read and discarded; the round trip itself is what gets
                        // measured.
                        rs.getString(1);
                    }
                } catch (Exception e){
                    // continue skips the timing below, so a failed connection or query reports an
                    // error but no latency level.
                    results.add(ComponentCheckResult.error(dbAddress, "DB", "create connect or query db exception,message: " + e.getMessage()));
                    continue;
                }
                long elapsedTime = System.currentTimeMillis() - start;
                // HealthCheck.getLevel maps the elapsed milliseconds to the severity level stored
                // in the result.
                int level = HealthCheck.getLevel(elapsedTime);

                // Successful results are labelled with the database type name, while errors use
                // the generic "DB".
                results.add(ComponentCheckResult.ofResult(dbAddress, DbType.getName(dbType.getValue()), String.format("check cost time: %d ms", elapsedTime), level));
            } catch (Exception e){
                // Catches failures before the connection attempt, such as an unknown type code or
                // a failing URL or password step.
                results.add(ComponentCheckResult.error(dbAddress, "DB", "create connect or query db exception,message: " + e.getMessage()));
            }
        }
        return results;
    }

    private List<JSONObject> getDBConfig() {
        DbConfigList list = new DbConfigList();

        // mc.tenant.ids holds a JSON array of tenant objects; each trimmed tenantnumber names
        // another property, so " t1 " reads mc.tenant.t1.data.
        String ids = System.getProperty("mc.tenant.ids");
        JSONArray tenants = JSON.parseArray(ids);
        JSONArray ret = new JSONArray();
        int size = tenants.size();
        for(int i=0; i<size; i++){
            JSONObject jsonObject = tenants.getJSONObject(i);
            String tenantNumber = jsonObject.getString("tenantnumber");
            String key = "mc.tenant." + tenantNumber.trim() + ".data";
            String property = System.getProperty(key);
            // That property is a JSON array whose elements each carry an instancelist array; all
            // lists are flattened into ret in tenant order.
            JSONArray array = JSON.parseArray(property);
            int size1 = array.size();
            for(int j=0; j<size1; j++){
                JSONObject object = array.getJSONObject(j);
                ret.addAll(object.getJSONArray("instancelist"));
            }
        }

        int size1 = ret.size();
        for(int i=0; i<size1; i++){
            JSONObject jsonObject = ret.getJSONObject(i);
            // The first occurrence wins and order is kept. This resolves to DbConfigList's own
            // contains(JSONObject), not ArrayList.contains(Object).
            if(!list.contains(jsonObject)){
                list.add(jsonObject);
            }
        }
        return list;
    }

    private DBType getDBType(String type) {
        // Codes are matched as exact strings, so a code with spaces or leading zeros falls through
        // to the exception.
        switch (type){
            case "0":
                return DBType.Oracle;
            case "2":
                return DBType.MySQL;
            case "1":
                return DBType.PostgreSQL;
            case "3":
                return DBType.DM;
            case "4":
                return DBType.GS100;
            case "5":
                return DBType.GS;
            case "6":
                return DBType.SQLServer;
        }
        throw new RuntimeException("illegal database type");
    }

    private static class DbConfigList extends ArrayList<JSONObject> {
        /**
         * Two entries count as the same instance only when dbip, dbport, dbtype, dbinsatnce,
         * dbuser and dbpassword all match as strings; dbschema and the cluster fields are ignored,
         * so entries differing only there collapse into the first one kept.
         */
        private boolean contains(JSONObject o){
            for(int i=0; i<size(); i++){
                JSONObject object = get(i);
                boolean dbIp = o.getString("dbip").equals(object.getString("dbip"));
                if(dbIp){
                    boolean dbPort = o.getString("dbport").equals(object.getString("dbport"));
                    if(dbPort){
                        boolean dbType = o.getString("dbtype").equals(object.getString("dbtype"));
                        if(dbType){
                            boolean dbInstance = o.getString("dbinsatnce").equals(object.getString("dbinsatnce"));
                            if(dbInstance){
                                boolean dbUser = o.getString("dbuser").equals(object.getString("dbuser"));
                                if(dbUser){
                                    boolean dbPassword = o.getString("dbpassword").equals(object.getString("dbpassword"));
                                    if(dbPassword){
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    }
}
