/*
 * Reads and writes alarm records for the alarm page and the alarm task. The page and total queries
 * share where(), which appends one condition and its parameters per non-empty filter to the same
 * list, so the SQL placeholders and their values stay in order. The task finds an open ALARM
 * record for a configuration and instance, opens one, or marks one RECOVERED.
 */
package kd.bos.eye.api.alarm.db;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.alarm.vo.AlarmConfig;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.util.StringUtils;

/**
 * The alarm records (t_monitor_alarm_record): filtered pages and totals, and the records the alarm
 * task opens and recovers.
 */
public class AlarmRecordDbHelper {
    private static final String TABLE = "t_monitor_alarm_record";
    private static final String COLUMNS = "fid, fconfigid, fconfigname, flevel, fstate, fip, fcontent, falarmtime, frecovertime";

    /**
     * One page (from 1) of the records, newest alarm first, filtered by a part of the alarm config
     * name, the state and the day of the alarm (yyyy-MM-dd); an empty filter is no filter.
     */
    public static List<Map<String, String>> findRecordPage(String alarmConfigName, String state, String alarmTime, int page, int size) {
        List<Object> params = new ArrayList<>();
        // where() must run before limit and offset are added, because it puts its own parameters
        // into params first.
        String sql = "select " + COLUMNS + " from " + TABLE + where(alarmConfigName, state, alarmTime, params)
                + " order by falarmtime desc, fid desc limit ? offset ?";
        params.add(size);
        // Pages count from 1 and anything below 1 is treated as page 1: page 3 with size 20 gives
        // offset 40, page 0 gives offset 0.
        params.add((Math.max(page, 1) - 1) * size);
        return query(sql, params).stream().map(AlarmRecordDbHelper::toMap).collect(Collectors.toList());
    }

    /**
     * The number of records passing the filters of findRecordPage.
     */
    public static int getRecordTotal(String alarmConfigName, String state, String alarmTime) {
        List<Object> params = new ArrayList<>();
        List<Result> rows = query("select count(*) as num from " + TABLE + where(alarmConfigName, state, alarmTime, params), params);
        // count(*) always returns exactly one row; its value is read as a string and parsed.
        return Integer.parseInt(rows.get(0).getString("num"));
    }

    /**
     * The id of the config's record on the instance that is still in state ALARM, or null.
     */
    public static String findAlarmingRecord(String configId, String instanceId) {
        // The fip column is compared with the instance id here, not with an IP.
        List<Result> rows = query("select fid from " + TABLE + " where fconfigid = ? and fip = ? and fstate = ?",
                Arrays.asList(configId, instanceId, RecordState.ALARM.name()));
        // If several open records exist, the first row returned is used.
        return rows.isEmpty() ? null : rows.get(0).getString("fid");
    }

    /**
     * Opens a record in state ALARM for the config on the instance.
     */
    public static void insertAlarmRecord(AlarmConfig config, String instanceId, String content) {
        DBRequest request = new DBRequest();
        // frecovertime is left out, so it stays unset until recoverRecord writes it.
        request.setInsertRequest(new DBRequest.InsertRequest("insert into " + TABLE
                + " (fid, fconfigid, fconfigname, flevel, fstate, fip, fcontent, falarmtime) values (?, ?, ?, ?, ?, ?, ?, ?)",
                Arrays.asList(DB.genStringId(TABLE), config.getId(), config.getName(), config.getLevel(), RecordState.ALARM.name(),
                        instanceId, content, new Timestamp(System.currentTimeMillis()))));
        MetadataFactory.getStatement().executeInsert(request);
    }

    /**
     * Sets the record to RECOVERED, now.
     */
    public static void recoverRecord(String id) {
        DBRequest request = new DBRequest();
        // The current state is not checked, so a second call on the same id moves the recovery
        // time forward.
        request.setUpdateRequest(new DBRequest.UpdateRequest("update " + TABLE + " set fstate = ?, frecovertime = ? where fid = ?",
                Arrays.asList(RecordState.RECOVERED.name(), new Timestamp(System.currentTimeMillis()), id)));
        MetadataFactory.getStatement().executeUpdate(request);
    }

    private static String where(String alarmConfigName, String state, String alarmTime, List<Object> params) {
        // "1 = 1" lets every filter begin with " and " whichever filters are present.
        StringBuilder where = new StringBuilder(" where 1 = 1");
        if (StringUtils.isNotEmpty(alarmConfigName)) {
            where.append(" and fconfigname like ?");
            // Matches anywhere in the name: "cpu" matches "high cpu load".
            params.add("%" + alarmConfigName + "%");
        }
        if (StringUtils.isNotEmpty(state)) {
            where.append(" and fstate = ?");
            params.add(state);
        }
        if (StringUtils.isNotEmpty(alarmTime)) {
            try {
                // Parsed in the JVM's default time zone, so the range starts at local midnight of
                // that day.
                long day = new SimpleDateFormat("yyyy-MM-dd").parse(alarmTime).getTime();
                where.append(" and falarmtime >= ? and falarmtime < ?");
                params.add(new Timestamp(day));
                // The upper bound is exclusive, so a record at the following midnight belongs to
                // the next day.
                params.add(new Timestamp(day + TimeUnit.DAYS.toMillis(1)));
            } catch (ParseException e) {
                // A malformed date reaches the caller as an unchecked IllegalArgumentException
                // instead of ParseException.
                throw new IllegalArgumentException("alarmTime must be yyyy-MM-dd: " + alarmTime);
            }
        }
        return where.toString();
    }

    private static List<Result> query(String sql, List<Object> params) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        return MetadataFactory.getStatement().executeQuery(request);
    }

    /**
     * The keys are the names the page reads, in this order because of LinkedHashMap; recoverTime
     * is null while a record is still in ALARM.
     */
    private static Map<String, String> toMap(Result row) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put("id", row.getString("fid"));
        record.put("configId", row.getString("fconfigid"));
        record.put("alarmConfigName", row.getString("fconfigname"));
        record.put("level", row.getString("flevel"));
        record.put("state", row.getString("fstate"));
        record.put("ip", row.getString("fip"));
        record.put("content", row.getString("fcontent"));
        record.put("alarmTime", row.getString("falarmtime"));
        record.put("recoverTime", row.getString("frecovertime"));
        return record;
    }
}
