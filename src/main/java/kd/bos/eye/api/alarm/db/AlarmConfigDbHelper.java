/*
 * Reads and writes the alarm configuration table through the statement from MetadataFactory, with
 * positional parameters for every value. findAll maps each row to an AlarmConfig, save chooses
 * insert or update by whether the id is set, and delete removes a row by id.
 */
package kd.bos.eye.api.alarm.db;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.eye.api.alarm.vo.AlarmConfig;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The alarm configurations (t_monitor_alarm_config).
 */
public class AlarmConfigDbHelper {
    private static final String TABLE = "t_monitor_alarm_config";

    /**
     * Every configuration, by name.
     */
    public static List<AlarmConfig> findAll() {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fid, fname, fmetric, foperator, fthreshold, flevel, fenable from "
                + TABLE + " order by fname, fid", Collections.emptyList()));
        return MetadataFactory.getStatement().executeQuery(request).stream().map(AlarmConfigDbHelper::toConfig).collect(Collectors.toList());
    }

    /**
     * Inserts the configuration when it has no id (and sets the new one), else updates it; returns
     * the number of rows written.
     */
    public static int save(AlarmConfig config) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DBRequest request = new DBRequest();
        // A null or empty id means a new configuration; the generated id is written back into the
        // object, so the caller can read it after save.
        if (config.getId() == null || config.getId().isEmpty()) {
            config.setId(DB.genStringId(TABLE));
            request.setInsertRequest(new DBRequest.InsertRequest("insert into " + TABLE
                    + " (fid, fname, fmetric, foperator, fthreshold, flevel, fenable, fcreated, fupdated) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Arrays.asList(config.getId(), config.getName(), config.getMetric(), config.getOperator(), config.getThreshold(),
                            config.getLevel(), config.isEnable(), now, now)));
            // Returns what executeInsert reports, which the handler treats as the number of rows
            // written.
            return MetadataFactory.getStatement().executeInsert(request);
        }
        // fcreated is left untouched; an id that matches no row makes this return 0.
        request.setUpdateRequest(new DBRequest.UpdateRequest("update " + TABLE
                + " set fname = ?, fmetric = ?, foperator = ?, fthreshold = ?, flevel = ?, fenable = ?, fupdated = ? where fid = ?",
                Arrays.asList(config.getName(), config.getMetric(), config.getOperator(), config.getThreshold(), config.getLevel(),
                        config.isEnable(), now, config.getId())));
        return MetadataFactory.getStatement().executeUpdate(request);
    }

    public static int delete(String id) {
        DBRequest request = new DBRequest();
        request.setDeleteRequest(new DBRequest.DeleteRequest("delete from " + TABLE + " where fid = ?", Collections.singletonList(id)));
        return MetadataFactory.getStatement().executeDelete(request);
    }

    private static AlarmConfig toConfig(Result row) {
        AlarmConfig config = new AlarmConfig();
        config.setId(row.getString("fid"));
        config.setName(row.getString("fname"));
        config.setMetric(row.getString("fmetric"));
        config.setOperator(row.getString("foperator"));
        // Read as a string and parsed, so "80.5" becomes 80.5; a null column stays null, and a
        // non-numeric value throws NumberFormatException.
        config.setThreshold(row.getString("fthreshold") == null ? null : Double.valueOf(row.getString("fthreshold")));
        config.setLevel(row.getString("flevel"));
        // Only the exact string "1" counts as enabled; any other value, or null, reads as
        // disabled.
        config.setEnable("1".equals(row.getString("fenable")));
        return config;
    }
}
