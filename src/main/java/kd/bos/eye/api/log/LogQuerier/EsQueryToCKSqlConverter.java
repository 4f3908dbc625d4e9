/*
 * Translates an Elasticsearch-style JSON search body into a ClickHouse SELECT string.
 * convertToClickhouseSQLWithoutLimit builds the column list from "_source", the WHERE clause from
 * "query.bool", and the ORDER BY from "sort". Conditions flow down processQueryNode,
 * processBoolNode and processFilterNode into the term, wildcard and range handlers, which all
 * append to one shared StringBuilder and end each condition with " AND ". convertToClickhouseSQL
 * then hands the text to optimizeSql, which adds paging or splits a message/stacktrace OR into a
 * UNION ALL. Column names must pass a fixed allowlist, and literal values go through escapeSql.
 */
package kd.bos.eye.api.log.LogQuerier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.util.StringUtils;

public class EsQueryToCKSqlConverter {

    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Every condition ends with this separator, so each caller that closes a clause trims the last
     * one instead of tracking whether a condition came first.
     */
    private  static final String _AND_ =" AND ";
    /**
     * The two IGNORED_ names are dropped from the select list, from wildcard filters (matched by
     * contains, so "message2.keyword" is dropped too), and from the final SQL text in optimizeSql.
     */
    private static final String IGNORED_MESSAGE2 = "message2";
    private static final String IGNORED_STACKTRACE2 = "stacktrace2";

    /**
     * A missing or zero "size" adds no LIMIT. For size 20 and from 40, " LIMIT 20 OFFSET 40" is
     * appended. A query that optimizeSql splits into a UNION takes the first 60 rows of each
     * branch and applies ORDER BY and " LIMIT 20 OFFSET 40" once, on the outer select.
     */
    public static String convertToClickhouseSQL(String jsonQuery, String tableName) throws JsonProcessingException {
        // The JSON is parsed a second time here, independently of
        // convertToClickhouseSQLWithoutLimit; this tree is read only for size, from and sort.
        JsonNode rootNode = objectMapper.readTree(jsonQuery);
        StringBuilder sqlBuilder =convertToClickhouseSQLWithoutLimit(jsonQuery, tableName);
        //limit
        StringBuilder limit = new StringBuilder();
        StringBuilder branchLimit = new StringBuilder();
        // path gives a MissingNode when "size" is absent, and asInt on it returns 0, so no paging
        // clause is built.
        if (rootNode.path("size").asInt()!=0) {
            int from = rootNode.path("from").asInt(0);
            int size = rootNode.path("size").asInt(100);
            limit.append(" LIMIT ").append(size).append(" OFFSET ").append(from);
            // Each UNION branch must keep from + size rows, because the outer OFFSET skips rows
            // from the merged result, not from each branch.
            branchLimit.append(" LIMIT ").append(from + size);
        }
        //order
        String orderBy = getOrderBy(rootNode);
        return optimizeSql(sqlBuilder.toString(), orderBy, limit.toString(), branchLimit.toString());
    }

    public static StringBuilder convertToClickhouseSQLWithoutLimit(String jsonQuery, String tableName) throws JsonProcessingException {
        StringBuilder sqlBuilder = new StringBuilder("SELECT ");
        JsonNode rootNode = objectMapper.readTree(jsonQuery);

        JsonNode sourceNode = rootNode.path("_source");
        if (sourceNode.isArray() && !sourceNode.isEmpty()) {
            for (JsonNode fieldNode : sourceNode) {
                // A name such as @timestamp is wrapped in backticks and not checked against the
                // allowlist; for example, a`b becomes `a\`b`.
                if (fieldNode.asText().contains("@")){ //@timestamp字段clickhouse特殊化
                    sqlBuilder.append("`").append(escapeIdentifier(fieldNode.asText(), '`')).append("`").append(", ");
                } else if (fieldNode.asText().contains(".")) {//查询对象的子属性
                    // A dotted name reads a map entry and keeps its dotted name as the alias, so
                    // logtags.traceId becomes logtags['traceId'] AS "logtags.traceId".
                    sqlBuilder.append(columnExpression(fieldNode.asText())).append(" AS \"").append(escapeIdentifier(fieldNode.asText(), '"')).append("\", ");
                } else if (IGNORED_MESSAGE2.equals(fieldNode.asText()) || IGNORED_STACKTRACE2.equals(fieldNode.asText())) {
                    // The ClickHouse table has no such column, so the field is left out.
                    continue;
                } else {
                    // A plain name outside the allowlist makes checkedColumn throw
                    // IllegalArgumentException, which aborts the whole conversion.
                    sqlBuilder.append(checkedColumn(fieldNode.asText())).append(", ");
                }
            }
            sqlBuilder.setLength(sqlBuilder.length() - 2); // Remove last ", "
        } else {
            sqlBuilder.append("*");
        }

        sqlBuilder.append(" FROM ").append(tableName);

        JsonNode queryNode = rootNode.path("query");
        // Without a "query" key the SQL gets no WHERE at all.
        if (!queryNode.isMissingNode()) {
            sqlBuilder.append(" WHERE ");
            processQueryNode(queryNode, sqlBuilder);
        }
        // Removes the separator left by the last condition, for example "level = 'ERROR' AND "
        // becomes "level = 'ERROR'".
        if (sqlBuilder.toString().endsWith(_AND_)) {
            sqlBuilder.setLength(sqlBuilder.length() - _AND_.length());
        }
        String orderBy = getOrderBy(rootNode);
        sqlBuilder.append(orderBy);
        return   sqlBuilder;
    }

    /**
     * Reads each "sort" element as an object mapping a field to {"order": ...}, so
     * [{"time":{"order":"desc"}}] gives " ORDER BY time desc". Several keys in one element all
     * become sort keys, in iteration order.
     */
    private static String getOrderBy(JsonNode rootNode) {
        StringBuilder orderBy = new StringBuilder();
        JsonNode sortNode = rootNode.path("sort");
        if (sortNode.isArray() && sortNode.size() > 0) {
            orderBy.append(" ORDER BY ");
            for (JsonNode sortFieldNode : sortNode) {
                Iterator<Map.Entry<String, JsonNode>> fields = sortFieldNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String fieldName = checkedColumn(field.getKey());
                    String order = field.getValue().path("order").asText();
                    // only a sort direction may follow the field name
                    if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order)) {
                        // Any other value, including a missing "order", leaves the field with
                        // ClickHouse's default ascending order.
                        order = "";
                    }
                    orderBy.append(fieldName).append(" ").append(order).append(", ");
                }
            }
            orderBy.setLength(orderBy.length() - 2); // Remove last ", "
        }
        return orderBy.toString();
    }

    private static void processQueryNode(JsonNode queryNode, StringBuilder sqlBuilder) {
        if (queryNode.has("bool")) {
            processBoolNode(queryNode.path("bool"), sqlBuilder);
        }
    }

    /**
     * must and filter clauses are simply ANDed in document order. A non-empty should array becomes
     * one parenthesised OR group, for example "(level = 'ERROR' OR level = 'WARN') AND ".
     */
    private static void processBoolNode(JsonNode boolNode, StringBuilder sqlBuilder) {
        if (boolNode.has("must")) {
            JsonNode mustNode = boolNode.path("must");
            for (JsonNode mustFilterNode : mustNode) {
                processFilterNode(mustFilterNode, sqlBuilder);
            }
        }
        if (boolNode.has("filter")) {
            JsonNode filterNode = boolNode.path("filter");
            for (JsonNode filterFilterNode : filterNode) {
                processFilterNode(filterFilterNode, sqlBuilder);
            }
        }

        if (boolNode.has("should")) {
            JsonNode shouldNode = boolNode.path("should");
            if (shouldNode.isArray() && shouldNode.size() > 0) {
                // groupStart is the length just after "(", so later checks can tell whether any
                // should clause wrote text.
                int groupStart = sqlBuilder.append("(").length();
                for (JsonNode shouldFilterNode : shouldNode) {
                    processFilterNode(shouldFilterNode, sqlBuilder);
                    // Strips the clause's own trailing AND so clauses join with OR, not AND.
                    if (sqlBuilder.toString().endsWith(_AND_)) {
                        sqlBuilder.setLength(sqlBuilder.length() - _AND_.length());
                    }
                    // A clause that added nothing, such as a skipped wildcard field, must not
                    // produce a doubled or leading OR.
                    if(sqlBuilder.length() > groupStart && !sqlBuilder.toString().trim().endsWith("OR")) {
                        sqlBuilder.append(" OR ");
                    }
                }
                //移除末尾多余的 OR
                if (sqlBuilder.toString().endsWith(" OR ")) {
                    sqlBuilder.setLength(sqlBuilder.length() - 4 ); // Remove last " OR "
                }
                // A group whose clauses all added nothing adds no condition either.
                if (sqlBuilder.length() == groupStart) {
                    // groupStart - 1 also removes the "(" opened for the group.
                    sqlBuilder.setLength(groupStart - 1);
                } else {
                    sqlBuilder.append(")").append(_AND_);
                }
            }
        }
    }

    /**
     * Only the first matching key is used, checked in the order term, wildcard, range, bool; any
     * other key adds nothing.
     */
    private static void processFilterNode(JsonNode filterNode, StringBuilder sqlBuilder) {
        if (filterNode.has("term")) {
            processTermNode(filterNode.path("term"), sqlBuilder);
        } else if (filterNode.has("wildcard")) {
            processWildcardNode(filterNode.path("wildcard"), sqlBuilder);
        } else if (filterNode.has("range")) {
            processRangeNode(filterNode.path("range"), sqlBuilder);
        } else if (filterNode.has("bool")) {
            processBoolNode(filterNode.path("bool"), sqlBuilder);
        }
    }

    /**
     * For example, {"appName.keyword":"demo"} produces "appName = 'demo' AND ". A {"value": ...}
     * object form is also accepted.
     */
    private static void processTermNode(JsonNode termNode, StringBuilder sqlBuilder) {
        Iterator<Map.Entry<String, JsonNode>> fields = termNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldName = field.getKey();
            String cleanField = fieldName.replace(".keyword", ""); // Remove .keyword suffix
            // The trace id is filtered on its own top-level column rather than on the logtags map.
            if ("logtags.traceId".equals(cleanField)) {
                cleanField = "traceId";
            }
            cleanField = columnExpression(cleanField);
            String termValue = "";
            JsonNode value = field.getValue();
            if (value instanceof TextNode) {
                termValue = value.asText();
            } else if(value instanceof ObjectNode){
                termValue= field.getValue().get("value").asText();
            }

            termValue = escapeSql(termValue);

            sqlBuilder.append(cleanField).append(" = '").append(termValue).append("'").append(_AND_);
        }
    }

    /**
     * Elasticsearch's * becomes SQL's %, so {"message":"*timeout*"} produces "message LIKE
     * '%timeout%' AND ". The pattern is escaped before the replacement, which leaves % and _ in
     * the value active as LIKE wildcards.
     */
    private static void processWildcardNode(JsonNode wildcardNode, StringBuilder sqlBuilder) {
        Iterator<Map.Entry<String, JsonNode>> fields = wildcardNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldName = field.getKey();
            if (fieldName.contains(IGNORED_MESSAGE2) ||
                    fieldName.contains(IGNORED_STACKTRACE2)) {
                continue;
            }
            String cleanField = fieldName.replace(".keyword", ""); // Remove .keyword suffix
            cleanField = columnExpression(cleanField);
            String wildcard = "";
            JsonNode value = field.getValue();
            if (value instanceof TextNode) {
                wildcard = value.asText();
            }else if (value instanceof  ObjectNode){

                if (  field.getValue().get("value")!=null){
                    wildcard=field.getValue().get("value").asText();
                }else if(field.getValue().get("wildcard")!=null){
                    wildcard = field.getValue().get("wildcard").asText();
                }
                if (StringUtils.isEmpty(wildcard)){
                    wildcard = field.getValue().path("wildcard").asText();
                }
            }

            wildcard = escapeSql(wildcard);

            sqlBuilder.append(cleanField).append(" LIKE '").append(wildcard.replace("*", "%")).append("'").append(_AND_);
        }
    }

    /**
     * Each of gt, lt, gte, lte, from and to that is present adds its own comparison, for example
     * {"cost":{"gt":"100"}} gives "toInt64OrZero(cost) > 100 AND ".
     */
    private static void processRangeNode(JsonNode rangeNode, StringBuilder sqlBuilder) {
        Iterator<Map.Entry<String, JsonNode>> fields = rangeNode.fields();

        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldName = checkedColumn(field.getKey());
            String gt = field.getValue().path("gt").asText();
            String lt = field.getValue().path("lt").asText();
            String gte = field.getValue().path("gte").asText();
            String lte = field.getValue().path("lte").asText();
            String from = field.getValue().path("from").asText();
            String to = field.getValue().path("to").asText();
            // include_lower false gives a strict ">", and true or a missing value (asText gives
            // "") gives ">=", as in Elasticsearch. include_upper works the same way.
            String includeLower = field.getValue().path("include_lower").asText();
            String includeUpper = field.getValue().path("include_upper").asText();

            // Only one bound pair has its start narrowed, tried in the order from/to, gt/lt,
            // gte/lte; a mixed pair such as gte with lt is left unchanged.
            if (isNotEmpty(from) && isNotEmpty(to)) {
                from = adjustStartTime(from, to) ;
            } else if (isNotEmpty(gt) && isNotEmpty(lt)) {
                gt =adjustStartTime(gt, lt);
            } else if (isNotEmpty(gte) && isNotEmpty(lte)) {
                gte =adjustStartTime(gte, lte);
            }

            if (isNotEmpty(gt)) {
                sqlBuilder.append(formatRangeField(fieldName, gt)).append(" > ").append(formatRangeValue(gt)).append(_AND_);
            }
            if (isNotEmpty(lt)) {
                sqlBuilder.append(formatRangeField(fieldName, lt)).append(" < ").append(formatRangeValue(lt)).append(_AND_);
            }
            if (isNotEmpty(gte)) {
                sqlBuilder.append(formatRangeField(fieldName, gte)).append(" >= ").append(formatRangeValue(gte)).append(_AND_);
            }
            if (isNotEmpty(lte)) {
                sqlBuilder.append(formatRangeField(fieldName, lte)).append(" <= ").append(formatRangeValue(lte)).append(_AND_);
            }
            if (isNotEmpty(from)) {
                String operator = "false".equals(includeLower) ? " > " : " >= ";
                sqlBuilder.append(formatRangeField(fieldName, from)).append(operator).append(formatRangeValue(from)).append(_AND_);
            }
            if (isNotEmpty(to)) {
                String operator = "false".equals(includeUpper) ? " < " : " <= ";
                sqlBuilder.append(formatRangeField(fieldName, to)).append(operator).append(formatRangeValue(to)).append(_AND_);
            }
        }
    }

    private static boolean isEmpty(String str) {
        // The literal "null" counts as empty because asText on a JSON null returns "null".
        return str == null || str.trim().length() == 0||"null".equals(str);
    }

    private static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Accepts an optional minus sign and an optional decimal part, so "-3" and "1.5" are numeric
     * while "1e3" is not.
     */
    private static boolean isNumericValue(String value) {
        // Simple check for numeric values
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * A numeric bound casts the column with toInt64OrZero, so column values that fail to parse
     * compare as 0.
     */
    private static String formatRangeField(String fieldName, String value) {
        if (isNumericValue(value)) {
            return "toInt64OrZero(" + fieldName + ")";
        }
        return fieldName;
    }

    private static String formatRangeValue(String value) {
        if (isNumericValue(value)) {
            return value;
        } else {
            // Assume the value is a datetime string
            return String.format("parseDateTime64BestEffort('%s', 3, 'UTC')", escapeSql(value));
        }
    }

    /**
     * Rewrites "message LIKE '%a%' OR stacktrace LIKE '%b%'" as two selects joined by UNION ALL.
     * The first keeps the message branch with "OR 1!=1", and the second keeps the stacktrace
     * branch with "2!=2 OR". The OR keeps its operands, so the surrounding AND conditions stay
     * valid. The message clause must come first, and a value holding an escaped quote does not
     * match. Each branch ends in branchLimit and the outer select in orderBy and limit; a query
     * that is not split just ends in limit.
     */
    private static String optimizeSql(String sql, String orderBy, String limit, String branchLimit){
        // 去除 SQL 中的部分字段
        sql = sql.replace(IGNORED_MESSAGE2+ ",", "");
        // Plain text replacement, so only occurrences followed directly by a comma are removed.
        sql = sql.replace(IGNORED_STACKTRACE2 + ",", "");
        // The message LIKE must be followed directly by OR and the stacktrace LIKE, and both
        // values must begin and end with %.
        String regex="(?i)(\\bmessage\\s+like\\s+'%[^']+%')\\s+or\\s+(\\bstacktrace\\s+like\\s+'%[^']+%')";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sql);
        boolean isMsgOrStack = matcher.find();
        // 如果 SQL 中同时包含 message like 'xxx' 和 stacktrace like 'yyy'， 就拆分为两条SQL
        if (isMsgOrStack) {
            // The first branch keeps the message test and neutralises the stacktrace test, for
            // example "(message LIKE '%x%' OR 1!=1)".
            String sql1 = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(sql)
                    .replaceAll("$1 OR 1!=1");

            // The second branch keeps only the stacktrace test, for example "(2!=2 OR stacktrace
            // LIKE '%y%')".
            String sql2 = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                    .matcher(sql)
                    .replaceAll("2!=2 OR $2");
            sql = String.format("SELECT * FROM ((%s%s) UNION ALL (%s%s))%s%s", sql1,branchLimit,sql2,branchLimit,orderBy,limit);
        } else {
            sql = sql + limit;
        }
        return sql;
    }

    /**
     * Only the exact form with three fractional digits and a literal Z passes, so a value without
     * milliseconds or an epoch number is not treated as a date.
     */
    private static boolean isDateTimeValue(String value) {
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            LocalDateTime.parse(value, formatter);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the start unchanged unless both bounds are strict datetime strings. If the span
     * exceeds getMaxRange days, the start becomes midnight five days before the end, whatever that
     * maximum is. For example, with a maximum of 7, a start on day 1 and an end on day 20 at
     * 15:30, the start moves to day 15 at 00:00:00.000.
     */
    private static String adjustStartTime(String startTimeStr, String endTimeStr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        if (!isDateTimeValue(startTimeStr) || !isDateTimeValue(endTimeStr)) {
            return startTimeStr;
        }

        // 将字符串解析为LocalDateTime对象
        LocalDateTime startTime = LocalDateTime.parse(startTimeStr, formatter);
        LocalDateTime endTime = LocalDateTime.parse(endTimeStr, formatter);

        // The zone suffix is a literal in the pattern, so the parsed times are compared as plain
        // local date-times.
        int max_range = LogQueryUtils.getMaxRange();
        // 检查endTime与startTime的间隔是否超过max_range天
        if (startTime.plusDays(max_range).isBefore(endTime)) {
            // 取endTime的前5天的零点作为新的startTime
            LocalDateTime newStartTime = endTime.minusDays(5).withHour(0).withMinute(0).withSecond(0).withNano(0);
            // 将LocalDateTime对象转换回字符串并返回
            startTimeStr = newStartTime.format(formatter);
        }
        return startTimeStr;
    }

    // 方法用于处理SQL注入
    private static String escapeSql(String input) {
        // Backslashes are doubled first, so an input \' becomes \\'' and the quote cannot be read
        // as a backslash-escaped quote that keeps the string open.
        return input.replace("\\", "\\\\").replace("'", "''");
    }

    private static String escapeIdentifier(String name, char quote) {
        // Escapes backslashes, then prefixes the given quote character with a backslash, so a"b
        // with quote " becomes a\"b.
        return name.replace("\\", "\\\\").replace(String.valueOf(quote), "\\" + quote);
    }

    /**
     * Returns the name unchanged when allowed; for example, "host" throws
     * IllegalArgumentException("Unsupported field: host").
     */
    private static String checkedColumn(String columnName) {
        if (!isValidColumnName(columnName)) {
            throw new IllegalArgumentException("Unsupported field: " + columnName);
        }
        return columnName;
    }

    private static String columnExpression(String field) {
        if (field.contains(".")) {
            String[] split = field.split("\\.");
            // The part before the first dot must be an allowed column and the part after it
            // becomes an escaped map key, so logtags.userId gives logtags['userId'].
            return checkedColumn(split[0]) + "['" + escapeSql(split[1]) + "']";
        }
        return checkedColumn(field);
    }

    // 方法用于验证列名是否合法
    private static boolean isValidColumnName(String columnName) {
        if (columnName == null) {
            return false;
        }
        // The check is case-sensitive, so "Level" is rejected even though "level" is allowed.
        Set<String> allowedColumns = new HashSet<>(Arrays.asList(
                "clusterName", "appName", "instanceId", "ip", "time", "level", "exceptionClass", "stacktrace",
                "message", "className", "methodName", "line", "logtags", "traceId", "cost"
        ));
        return allowedColumns.contains(columnName);
    }


}
