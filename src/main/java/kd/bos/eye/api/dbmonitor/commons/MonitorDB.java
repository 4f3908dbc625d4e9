/*
 * Describes one monitored database instance. MonitorDBDao reads and writes it to and from
 * t_monitor_db_instance, and it is also built from this node's data sources. JDBCConnectionHelper
 * uses it to connect, and the request parameter classes extend it so that one object carries both
 * the connection details and the operation.
 */
package kd.bos.eye.api.dbmonitor.commons;

/**
 * A database instance the DB monitor connects to; address is "host:port", psd the encoded password, id the
 * saved row's id (none for a data source's instance).
 */
public class MonitorDB {
    /**
     * A string here, while MonitorDBDao.update and delete take the id as a long.
     */
    private String id;
    /**
     * Compared by exact string to "Oracle", "MySQL" or "PostgreSQL" when a driver, killer or
     * executor is chosen.
     */
    private String type;
    /**
     * Lookups by address use exact equals, so "host:3306" and "HOST:3306" are different instances.
     */
    private String address;
    private String sysDBName;
    /**
     * Stored and read back, but JDBCConnectionHelper picks the driver from type instead.
     */
    private String jdbcDriver;
    private String account;
    /**
     * The password encoded with Encrypters. Handlers set it to null before any instance is written
     * into a reply.
     */
    private String psd;
    /**
     * Neither tenant nor accountId is filled by MonitorDBDao.list, so saved instances carry null
     * in both.
     */
    private String tenant;
    private String accountId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSysDBName() {
        return sysDBName;
    }

    public void setSysDBName(String sysDBName) {
        this.sysDBName = sysDBName;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
