/*
 * Turns the JDBC URLs of the platform's configured data sources into MonitorDB records that the
 * monitor can match on address. getSupportDbTypes reads the supported type names from a classpath
 * JSON file. For each URL, getMonitorDB uses those names to pick a type and then parses the host,
 * port, driver and system database. getDBInfosFromDataSource keeps only the URLs that produced an
 * address and adds the credentials and tenant. getMonitorIDBInfo and getNotSavedInMC search or
 * compare that rebuilt list by exact address string.
 */
package kd.bos.eye.api.dbmonitor.commons;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dbmonitor.parser.OracleTnsNode;
import kd.bos.eye.api.dbmonitor.parser.OracleTnsNodeFinder;
import kd.bos.eye.api.dbmonitor.parser.OracleTnsParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class Utils {
    public static final String CACHE_KEY = "DBConfig";
    private static final Log log = LogFactory.getLog(Utils.class);
    public static final String DB_LIST_KEY = "dbList";
    public static final String SUPPORT_DB_LIST_KEY = "sqlSnapshotSupportDB";
    public static final int SUCCESS_STATUS_CODE = 0;

    /**
     * Joins the lines of monitor-db-support.json without separators and returns the string under
     * sqlSnapshotSupportDB. A missing resource makes requireNonNull throw, and that error, like a
     * parse error, is logged and yields an empty string.
     */
    public static String getSupportDbTypes() {
        String supportDBTypes = "";
        StringBuilder json = new StringBuilder();
        try (
                InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("monitor-db-support.json");
                InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                BufferedReader reader = new BufferedReader(inputStreamReader)
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            // The value is used as a comma-separated list of type names, such as
            // "MySQL,PostgreSQL".
            Map<String, String> map = JSONObject.parseObject(json.toString(), Map.class);
            if (map.containsKey(SUPPORT_DB_LIST_KEY)) {
                supportDBTypes = map.get(SUPPORT_DB_LIST_KEY);
            }
        } catch (Exception e) {
            log.error("monitor db info init to cache error", e);
        }
        return supportDBTypes;
    }


    /**
     * Rereads the support file on every call. When no type matches, the result has no address, so
     * getDBInfosFromDataSource drops it.
     */
    private static MonitorDB getMonitorDB(String url) {
        MonitorDB dbInfo = new MonitorDB();
        String supportDB = getSupportDbTypes();
        // An empty support string gives no types instead of one empty entry, which every URL would
        // match.
        String[] dbTypes = supportDB.isEmpty() ? new String[0] : supportDB.split(",");
        for (String dbType : dbTypes) {
            // The URL needs at least four colon-separated segments, with an "=" in the fourth, or
            // this throws. The loop does not stop at a match, so a later matching type overwrites
            // the fields.
            if (url.toLowerCase().split(":")[3].split("=")[1].startsWith(dbType.toLowerCase(Locale.ENGLISH))) {
                if (dbType.equals("Oracle")) {
                    //jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS= (PROTOCOL= TCP)(HOST= 192.168.56.104)(PORT= 1521))(CONNECT_DATA=(SERVICE_NAME=orcl)))
                    if (url.toLowerCase(Locale.ENGLISH).contains("@(DESCRIPTION=".toLowerCase(Locale.ENGLISH))) { //Full Description
                        // Everything after "@" is the TNS descriptor. Only the first host, first
                        // port and first service found are kept, joined as "host:port".
                        String content = url.substring(url.indexOf("@") + 1).trim();
                        OracleTnsParser parser = new OracleTnsParser(content);
                        OracleTnsNode root = parser.parse();
                        List<String> hosts = new ArrayList<>();
                        List<String> ports = new ArrayList<>();
                        List<String> services = new ArrayList<>();
                        OracleTnsNodeFinder.findHosts(root, hosts);
                        OracleTnsNodeFinder.findPorts(root, ports);
                        OracleTnsNodeFinder.findService(root, services);

                        dbInfo.setAddress(hosts.get(0) + ":" + ports.get(0));
                        dbInfo.setSysDBName(services.get(0));
                        String pre = url.substring(0, url.indexOf("@"));
                        // The driver is the third colon segment before "@", for example "thin".
                        dbInfo.setJdbcDriver(pre.split(":")[2]);
                    } else {
                        //jdbc:oracle:thin:@//127.0.0.1:49161/helowin12
                        String[] parts = url.replace("@//", "@").split("/");
                        dbInfo.setSysDBName(parts[1]);
                        dbInfo.setAddress(parts[0].split("@")[1]);
                        dbInfo.setJdbcDriver(parts[0].split("@")[0].split(":")[2]);
                    }
                } else {
                    // The colon split fixes the positions: index 2 is the driver and index 6
                    // begins the host.
                    String[] infos = url.split(":");
                    dbInfo.setJdbcDriver(infos[2]);

                    // The bracket parser runs only when IPv6 is preferred and the URL has "//[".
                    // Otherwise the host is rebuilt from the colon segments.
                    if (!NetAddressUtils.isPreferIPv6()|| !url.contains("//[")){
                        StringBuilder sb = new StringBuilder();
                        sb.append(infos[6].replace("/", ""));
                        for (int i = 0; 7 + i < infos.length; i++) {
                            if (infos[7 + i].contains("/")) {
                                sb.append(":").append(infos[7 + i].split("/")[0]);
                                break;
                            }
                            sb.append(":").append(infos[7 + i]);
                        }
                        dbInfo.setAddress(sb.toString());
                    }else{
                        //jdbc:mysql://[2001:db8:1234::5678:abcd]:3306/my_database?foo=bar
                        int ipv6Start = url.indexOf("//[");
                        int ipv6End = url.indexOf("]");
                        String ipv6 = "";
                        if (ipv6Start != -1 && ipv6End != -1) {
                            // The substring keeps both brackets. For the URL above, this yields
                            // "[2001:db8:1234::5678:abcd]" and the port "3306", so the address is
                            // "[2001:db8:1234::5678:abcd]:3306".
                            ipv6 = url.substring(ipv6Start + 2, ipv6End + 1);
                        }

                        int portStart = url.indexOf(":", ipv6End) + 1;
                        int portEnd = url.indexOf("/", portStart);
                        String port = "";
                        if (portStart != -1 && portEnd != -1) {
                            port = url.substring(portStart, portEnd);
                        }
                        dbInfo.setAddress(ipv6 + ":" + port);
                    }

                    // Non-Oracle types take a fixed system database by name, and any other type
                    // gets "unKnown".
                    switch (dbType) {
                        case "MySQL":
                            dbInfo.setSysDBName("information_schema");
                            break;
                        case "PostgreSQL":
                            dbInfo.setSysDBName("postgres");
                            break;
                        default:
                            dbInfo.setSysDBName("unKnown");
                            break;
                    }
                }
                dbInfo.setType(dbType);
            }
        }

        return dbInfo;
    }

    /**
     * As the code reads each entry: index 0 is the URL, 1 the account, 2 the password, 3 the
     * tenant and 4 the account id.
     */
    public static List<MonitorDB> getDBInfosFromDataSource() {
        List<MonitorDB> dbs = new ArrayList<>(3);
        List<String[]> urls = DataSourceFactory.getAllDBInstanceDataSource();
        for (int i = 0; i < urls.size(); i++) {
            MonitorDB dbInfo = getMonitorDB(urls.get(i)[0]);
            // Entries whose URL matched no supported type have an empty address and are skipped.
            if (StringUtils.isNotEmpty(dbInfo.getAddress())) {
                dbInfo.setAccount(urls.get(i)[1]);
                // The password is kept only in the form returned by Encrypters.encode.
                dbInfo.setPsd(Encrypters.encode(urls.get(i)[2]));
                dbInfo.setTenant(urls.get(i)[3]);
                dbInfo.setAccountId(urls.get(i)[4]);
                dbs.add(dbInfo);
            }

        }
        return dbs;
    }

    /**
     * Rebuilds the whole data-source list on each call and returns the first entry whose address
     * equals the argument exactly, or null.
     */
    public static MonitorDB getMonitorIDBInfo(String address) {
        List<MonitorDB> dbs = getDBInfosFromDataSource();
        for (MonitorDB monitorDB : dbs) {
            if (monitorDB.getAddress().equals(address)) {
                return monitorDB;
            }
        }
        return null;
    }

    /**
     * get not stored database connection to saved
     */
    public static List<MonitorDB> getNotSavedInMC(List<MonitorDB> monitorDBList){
        // The first data source whose address matches an entry in monitorDBList copies its JDBC
        // driver onto that caller-owned entry. Data sources with no such match are returned.
        List<MonitorDB> list = new ArrayList<>(5);
        List<MonitorDB> dataSources = getDBInfosFromDataSource();
        for (MonitorDB db:dataSources){
            boolean notIn = true;
            for(MonitorDB monitorDB:monitorDBList){
                if (db.getAddress().equals(monitorDB.getAddress())){
                    monitorDB.setJdbcDriver(db.getJdbcDriver());
                    notIn = false;
                    break;
                }
            }
            if (notIn){
                list.add(db);
            }
        }
        return list;
    }
}
