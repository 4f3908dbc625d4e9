/*
 * Holds the settings of one log data source as a plain bean filled by name from the JSON source
 * lists. Only the fields of the source's kind matter: index for Elasticsearch; database, table and
 * port for ClickHouse.
 */
package kd.bos.eye.api.log.datasource;

/**
 * One log data source: an Elasticsearch cluster (url, index prefixes) or a ClickHouse table (url
 * is the host, port, database, table). us and pp are the user and password; the JSON lists of
 * monitor.es.config and monitor.clickhouse.muiltsource.config use these names.
 */
public class LogDataSourceInfo {
    /**
     * name and number tell sources apart; both are free text, and nothing in this class checks
     * that they are unique.
     */
    private String name;
    private String number;
    private String url;
    private String us;
    private String pp;
    private String index;
    private String database;
    private String table;
    /**
     * An int, so a source that gives no port holds 0.
     */
    private int port;
    /**
     * Boxed so the JSON can leave it out; only an explicit true turns SSL on, as isSslEnable
     * compares with Boolean.TRUE.
     */
    private Boolean sslEnable;
    /**
     * certificatePath and certificatePP are kept as given; this class reads no file.
     */
    private String certificatePath;
    private String certificatePP;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUs() {
        return us;
    }

    public void setUs(String us) {
        this.us = us;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * False when not set.
     */
    public boolean isSslEnable() {
        return Boolean.TRUE.equals(sslEnable);
    }

    public void setSslEnable(Boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getCertificatePP() {
        return certificatePP;
    }

    public void setCertificatePP(String certificatePP) {
        this.certificatePP = certificatePP;
    }
}
