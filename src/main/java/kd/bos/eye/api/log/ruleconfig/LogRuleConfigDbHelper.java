/*
 * Reads and writes the log rules with SQL sent through MetadataFactory's statement. Queries build
 * a where clause only from the filters given. Every value is bound as a ? parameter in the order
 * its placeholder appears, and each row is mapped to a LogRuleParamVo. A write is either a single
 * delete, or one DBRequest carrying a select, an update and an insert for the same id.
 */
package kd.bos.eye.api.log.ruleconfig;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.util.StringUtils;

/**
 * The log rules, in t_monitor_log_rule of the monitor DB. In the queries an empty or null value
 * means no filter, and a size of 0 no paging.
 */
public class LogRuleConfigDbHelper {
    /**
     * The select list; the row mapping below reads each of these names, so a column added here
     * needs a setter call there too.
     */
    private static final String COLUMNS = "fid, frulename, fappname, ftenantid, faccountid, floggername, floglevel, fenablestatus,"
            + " fexecutestatus, fupdateuser, fupdatetime";
    /**
     * Shapes fupdatetime for display, to whole seconds.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The rules of this name, with these statuses.
     */
    public static List<LogRuleVo> getLogRuleVoByMultiParam(String ruleName, String enableStatus, String executeStatus) {
        // The single status goes in as a one-element array, where a null or empty value is
        // dropped, so it means no filter. Null start and end and a size of 0 leave out the time
        // range and paging. The copy widens the list to LogRuleVo, since a List<LogRuleParamVo> is
        // not a List<LogRuleVo>.
        return new ArrayList<>(getLogRuleParamVoByMultiParam(ruleName, enableStatus, new String[]{executeStatus}, null, null, 0, 0));
    }

    /**
     * The rules of this name, with this enable status and one of these execute statuses, changed
     * between start and end, newest change first.
     *
     * @param page the page, from 1
     */
    public static List<LogRuleParamVo> getLogRuleParamVoByMultiParam(String ruleName, String enableStatus, String[] executeStatuses,
                                                                     LocalDateTime start, LocalDateTime end, int page, int size) {
        // 1 = 1 lets every optional filter below begin with and, whichever of them are present.
        StringBuilder sql = new StringBuilder("select " + COLUMNS + " from t_monitor_log_rule where 1 = 1");
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotEmpty(ruleName)) {
            sql.append(" and frulename = ?");
            params.add(ruleName);
        }
        if (StringUtils.isNotEmpty(enableStatus)) {
            sql.append(" and fenablestatus = ?");
            params.add(enableStatus);
        }
        List<String> statuses = new ArrayList<>();
        // A null array counts as empty and empty entries are skipped, so an array holding only
        // nulls adds no filter.
        for (String status : executeStatuses == null ? new String[0] : executeStatuses) {
            if (StringUtils.isNotEmpty(status)) {
                statuses.add(status);
            }
        }
        if (!statuses.isEmpty()) {
            // One placeholder per status: two statuses give in (?, ?).
            sql.append(" and fexecutestatus in (").append(String.join(", ", Collections.nCopies(statuses.size(), "?"))).append(")");
            params.addAll(statuses);
        }
        if (start != null) {
            sql.append(" and fupdatetime >= ?");
            params.add(start);
        }
        if (end != null) {
            sql.append(" and fupdatetime <= ?");
            params.add(end);
        }
        // fid breaks ties between rules changed at the same moment, so pages keep a fixed order.
        sql.append(" order by fupdatetime desc, fid");
        if (size > 0) {
            sql.append(" limit ? offset ?");
            params.add(size);
            // The offset skips the earlier pages: page 3 with size 20 skips 40 rows. A page below
            // 1 counts as page 1.
            params.add((Math.max(page, 1) - 1) * size);
        }
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(sql.toString(), params));
        List<LogRuleParamVo> rules = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
            LogRuleParamVo rule = new LogRuleParamVo();
            rule.setId(row.getString("fid"));
            rule.setRuleName(row.getString("frulename"));
            rule.setAppName(row.getString("fappname"));
            rule.setTenantId(row.getString("ftenantid"));
            rule.setAccountId(row.getString("faccountid"));
            rule.setLoggerName(row.getString("floggername"));
            rule.setLogLevel(row.getString("floglevel"));
            rule.setEnableStatus(row.getString("fenablestatus"));
            rule.setExecuteStatus(row.getString("fexecutestatus"));
            rule.setUpdateUser(row.getString("fupdateuser"));
            String updateTime = row.getString("fupdatetime");
            // A 'T' between date and time becomes a space so Timestamp.valueOf accepts it, and the
            // format cuts any fraction of a second. Text in any other form makes valueOf throw.
            rule.setUpdateTime(updateTime == null ? null : Timestamp.valueOf(updateTime.replace('T', ' ')).toLocalDateTime().format(TIME_FORMAT));
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Deletes the rule of the id (requestType 3), else saves it under its id, added or changed.
     *
     * @return whether a rule was written
     */
    public static boolean updateLogRule(LogRuleParamVo rule) {
        DBRequest request = new DBRequest();
        // A delete reports true only when a row of that id existed.
        if (rule.getRequestType() == 3) {
            request.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_log_rule where fid = ?", Collections.singletonList(rule.getId())));
            return MetadataFactory.getStatement().executeDelete(request) > 0;
        }
        // One value list serves both statements, since the update's set list and the insert's
        // column list name the same columns in the same order, with fid last. fupdatetime is
        // always now; the rule's own updateTime is not written.
        List<Object> values = Arrays.asList(rule.getRuleName(), rule.getAppName(), rule.getTenantId(), rule.getAccountId(), rule.getLoggerName(),
                rule.getLogLevel(), rule.getEnableStatus(), rule.getExecuteStatus(), rule.getUpdateUser(), LocalDateTime.now(), rule.getId());
        // The id comes from the caller for an add too; this method makes none. The select by fid
        // travels with both writes so the one row of that id is added or changed.
        request.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_log_rule where fid = ?", Collections.singletonList(rule.getId())));
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_log_rule set frulename = ?, fappname = ?, ftenantid = ?, faccountid = ?,"
                + " floggername = ?, floglevel = ?, fenablestatus = ?, fexecutestatus = ?, fupdateuser = ?, fupdatetime = ? where fid = ?", values));
        request.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_log_rule (frulename, fappname, ftenantid, faccountid, floggername,"
                + " floglevel, fenablestatus, fexecutestatus, fupdateuser, fupdatetime, fid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values));
        return MetadataFactory.getStatement().execute(request);
    }
}
