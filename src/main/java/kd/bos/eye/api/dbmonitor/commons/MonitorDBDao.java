/*
 * Reads and writes the saved instances in t_monitor_db_instance and resolves an instance for a
 * request. Lookups search the saved rows first and then this node's data sources, and the first
 * match wins. The single-argument lookup falls back to Utils.getMonitorIDBInfo, while the
 * address-and-account lookup returns null when nothing matches. Passwords are stored exactly as
 * handed in, so callers encode them before add or update.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The database instances the DB monitor may connect to: those saved in the monitor DB
 * (t_monitor_db_instance), then those of this node's data sources.
 */
public class MonitorDBDao {
    /**
     * Shared by the select and the insert. The insert's seven values must follow this order.
     */
    private static final String COLUMNS = "fid, ftype, faddress, fsysdbname, faccount, fpassword, fjdbcdriver";

    public MonitorDB getMonitorDB(String address) {
        // Saved instances are checked before any other source, so a saved row shadows a data
        // source at the same address.
        for (MonitorDB db : list()) {
            if (db.getAddress().equals(address)) {
                return db;
            }
        }
        return Utils.getMonitorIDBInfo(address);
    }

    /**
     * The instance at the address that is reached with the given account (Oracle keeps several).
     */
    public MonitorDB getMonitorDB(String address, String user) {
        // Copied into a new list so the data-source instances can be appended after the saved
        // ones. Saved rows therefore win when both match.
        List<MonitorDB> candidates = new ArrayList<>(list());
        candidates.addAll(Utils.getDBInfosFromDataSource());
        for (MonitorDB db : candidates) {
            // The address must match exactly, but the account is compared ignoring case, so user
            // "system" finds an instance saved with account "SYSTEM".
            if (db.getAddress().equals(address) && db.getAccount().equalsIgnoreCase(user)) {
                return db;
            }
        }
        return null;
    }

    /**
     * The saved instances.
     */
    public List<MonitorDB> list() {
        List<MonitorDB> dbs = new ArrayList<>();
        // Without a configured monitor database there is no table to read, so the result is an
        // empty list and no query runs.
        if (!DBHelper.dbIsConfigured()) {
            return dbs;
        }
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select " + COLUMNS + " from t_monitor_db_instance order by fid", Collections.emptyList()));
        // Each row becomes a fresh MonitorDB, so callers may clear psd on the results without
        // touching stored data.
        for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
            MonitorDB db = new MonitorDB();
            db.setId(row.getString("fid"));
            db.setType(row.getString("ftype"));
            db.setAddress(row.getString("faddress"));
            db.setSysDBName(row.getString("fsysdbname"));
            db.setAccount(row.getString("faccount"));
            db.setPsd(row.getString("fpassword"));
            db.setJdbcDriver(row.getString("fjdbcdriver"));
            dbs.add(db);
        }
        return dbs;
    }

    /**
     * Saves the instance (psd encoded) as a new row.
     */
    public void add(MonitorDB db) {
        DBRequest request = new DBRequest();
        // The new row's id comes from genLongId. The fields are inserted as given, with no
        // duplicate-address check.
        request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_db_instance (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(DB.genLongId("t_monitor_db_instance"), db.getType(), db.getAddress(), db.getSysDBName(),
                        db.getAccount(), db.getPsd(), db.getJdbcDriver())));
        MetadataFactory.getStatement().executeInsert(request);
    }

    /**
     * Overwrites every stored column of row id, including the password, with the values in db.
     */
    public void update(long id, MonitorDB db) {
        DBRequest request = new DBRequest();
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_db_instance set ftype = ?, faddress = ?, fsysdbname = ?, "
                + "faccount = ?, fpassword = ?, fjdbcdriver = ? where fid = ?",
                Arrays.asList(db.getType(), db.getAddress(), db.getSysDBName(), db.getAccount(), db.getPsd(), db.getJdbcDriver(), id)));
        MetadataFactory.getStatement().executeUpdate(request);
    }

    /**
     * Removes the row by id. The delete's result is not read, so an unknown id is not reported.
     */
    public void delete(long id) {
        DBRequest request = new DBRequest();
        request.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_db_instance where fid = ?", Collections.singletonList(id)));
        MetadataFactory.getStatement().executeDelete(request);
    }
}
