/*
 * Keeps the state of each log export task in one table, through MetadataFactory's statement. A
 * task is created, or started again, as running. At the end updateEndTimeAndStatus or
 * updateFailedTask closes it, and updateTempFilePath records where its file lies. The reads map
 * each row to a LogExportTask, with times turned to text. The class holds no state of its own, so
 * the single instance from getInstance can be shared.
 */
package kd.bos.eye.api.logexport;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The log export tasks, in t_monitor_logexport_task of the monitor DB. A task is running (1) until
 * it is done (0) or has failed (2); a done task names the temporary file that holds its export.
 */
public class LogExportTaskDAO {
    /**
     * Stored in fstatus; the read maps it back as a plain int, so any other number passes through
     * unchanged.
     */
    public static final int STATUS_DONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * Stateless; every call goes straight to the database.
     */
    private static final LogExportTaskDAO INSTANCE = new LogExportTaskDAO();
    /**
     * The select list of every read; query reads each of these names from the row.
     */
    private static final String COLUMNS = "fid, ftaskname, ftype, fstatus, fstarttime, fendtime, fmessage, ftempfilepath, ftempfilename";

    public static LogExportTaskDAO getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the task, or starts it again when a task of this id exists.
     */
    public void createTask(long id, int status, String taskName, int type) {
        // One timestamp for both the update and the insert, so the start time is the same
        // whichever runs.
        LocalDateTime now = LocalDateTime.now();
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_logexport_task where fid = ?", Collections.singletonList(id)));
        // A restart clears the end time, message and temp file, so results of an earlier run are
        // not shown for the new one.
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_logexport_task set ftaskname = ?, ftype = ?, fstatus = ?, fstarttime = ?,"
                + " fendtime = null, fmessage = null, ftempfilepath = null, ftempfilename = null where fid = ?", Arrays.asList(taskName, type, status, now, id)));
        // Only five columns are given. The end time, message and temp file stay as the table sets
        // them until the later updates fill them.
        request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_logexport_task (fid, ftaskname, ftype, fstatus, fstarttime)"
                + " values (?, ?, ?, ?, ?)", Arrays.asList(id, taskName, type, status, now)));
        MetadataFactory.getStatement().execute(request);
    }

    public void updateEndTimeAndStatus(long id, int status) {
        // Stamps the end time with now. The status is the caller's, so this call can close a task
        // as done or failed, but it stores no message.
        update("update t_monitor_logexport_task set fstatus = ?, fendtime = ? where fid = ?", Arrays.asList(status, LocalDateTime.now(), id));
    }

    /**
     * Marks the task failed, with why.
     */
    public void updateFailedTask(long id, String message) {
        // The status is fixed to STATUS_FAILED, whatever the task held before.
        update("update t_monitor_logexport_task set fstatus = ?, fendtime = ?, fmessage = ? where fid = ?",
                Arrays.asList(STATUS_FAILED, LocalDateTime.now(), message, id));
    }

    public void updateTempFilePath(long id, String tempFilePath, String tempFileName) {
        // Sets only the file columns; the status is left as it is.
        update("update t_monitor_logexport_task set ftempfilepath = ?, ftempfilename = ? where fid = ?", Arrays.asList(tempFilePath, tempFileName, id));
    }

    /**
     * The tasks of a type, newest first.
     *
     * @param limit the number of tasks to skip
     * @param size  the number of tasks to give
     */
    public List<LogExportTask> getAllTasks(int limit, int size, int type) {
        // limit is bound to offset and size to limit: with limit 20 and size 10, the 21st to 30th
        // newest tasks come back. fid desc fixes the order of tasks that share a start time.
        return query("select " + COLUMNS + " from t_monitor_logexport_task where ftype = ? order by fstarttime desc, fid desc limit ? offset ?",
                Arrays.asList(type, size, limit));
    }

    public long getTotalCount(int type) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select count(*) as total from t_monitor_logexport_task where ftype = ?", Collections.singletonList(type)));
        // count(*) always returns one row, so get(0) is there; its value comes as text and is
        // parsed into a long.
        return Long.parseLong(MetadataFactory.getStatement().executeQuery(request).get(0).getString("total"));
    }

    /**
     * The task, or null when there is none of this id.
     */
    public LogExportTask getById(long id) {
        List<LogExportTask> tasks = query("select " + COLUMNS + " from t_monitor_logexport_task where fid = ?", Collections.singletonList(id));
        // Only the first row is used, and a missing id gives null rather than throwing.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    private static void update(String sql, List<?> params) {
        DBRequest request = new DBRequest();
        request.setUpdateRequest(new DBRequest.UpdateRequest(sql, params));
        // The count of changed rows is not read, so an unknown id changes nothing and raises
        // nothing.
        MetadataFactory.getStatement().executeUpdate(request);
    }

    private static List<LogExportTask> query(String sql, List<?> params) {
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        List<LogExportTask> tasks = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
            LogExportTask task = new LogExportTask();
            // fid, ftype and fstatus are read as text and parsed, so a null in any of them throws
            // NumberFormatException.
            task.setId(Long.parseLong(row.getString("fid")));
            task.setTaskName(row.getString("ftaskname"));
            task.setType(Integer.parseInt(row.getString("ftype")));
            task.setStatus(Integer.parseInt(row.getString("fstatus")));
            task.setStartTime(time(row.getString("fstarttime")));
            task.setEndTime(time(row.getString("fendtime")));
            task.setMessage(row.getString("fmessage"));
            task.setTempFilePath(row.getString("ftempfilepath"));
            task.setTempFileName(row.getString("ftempfilename"));
            tasks.add(task);
        }
        return tasks;
    }

    private static String time(String value) {
        // A 'T' becomes a space for Timestamp.valueOf, then the time is written to the
        // millisecond. A null column stays null, as the end time of a running task does.
        return value == null ? null : Timestamp.valueOf(value.replace('T', ' ')).toLocalDateTime().format(LogExportConst.DATE_TIME_FORMATTER);
    }

    /**
     * One export task.
     */
    public static class LogExportTask {
        private long id;
        private String taskName;
        private int type;
        private int status;
        /**
         * startTime and endTime hold text in the LogExportConst.DATE_TIME_FORMATTER form, not time
         * values.
         */
        private String startTime;
        private String endTime;
        private String message;
        /**
         * tempFilePath and tempFileName are null until updateTempFilePath runs, and again after a
         * restart.
         */
        private String tempFilePath;
        private String tempFileName;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getTempFilePath() {
            return tempFilePath;
        }

        public void setTempFilePath(String tempFilePath) {
            this.tempFilePath = tempFilePath;
        }

        public String getTempFileName() {
            return tempFileName;
        }

        public void setTempFileName(String tempFileName) {
            this.tempFileName = tempFileName;
        }
    }
}
