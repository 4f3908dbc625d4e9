/*
 * Runs log searches written as Elasticsearch-style query JSON against ClickHouse tables, and
 * returns results shaped like an Elasticsearch search response. query and count turn the JSON into
 * SQL with EsQueryToCKSqlConverter for each data source. When every source has the same connection
 * settings and table, only the first source is queried; otherwise each source is queried and the
 * results are merged. selectData opens a new connection for each call, runs the SQL and wraps each
 * row as a hit under hits.hits, with the row count in hits.total.value. countData reads its number
 * back out of that same hit shape.
 */
package kd.bos.eye.api.log.LogQuerier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBType;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CKLogQuerier implements LogQuerier{

    /**
     * Used as the key of both the outer object and the inner array, so results are read as
     * hits.hits.
     */
    public static final String HITS = "hits";
    private static final Log log = LogFactory.getLog(CKLogQuerier.class);

    @Override
    public String query(LogQueryRequest logQueryRequest, String queryJson, List<LogDataSourceInfo> logDataSourceInfos) throws Exception {
        // An empty list also takes this branch, where get(0) throws IndexOutOfBoundsException.
        if (isSameCKService(logDataSourceInfos)) {
            String table = logDataSourceInfos.get(0).getTable();
            String queryLogSql = EsQueryToCKSqlConverter.convertToClickhouseSQL(queryJson, table);
            return selectData(queryLogSql, logDataSourceInfos.get(0));
        } else {
            // Merge hits from every data source, keeping at most querySize sorted entries
            JSONObject resultJsonObject = new JSONObject();
            int querySize = logQueryRequest.getSize();
            List<JSONObject> dataList = new ArrayList<>(querySize);
            for (LogDataSourceInfo info : logDataSourceInfos) {
                String queryLogSql = EsQueryToCKSqlConverter.convertToClickhouseSQL(queryJson, info.getTable());
                String responseJson = selectData(queryLogSql, info);
                JSONObject jsonObject = JSONObject.parseObject(responseJson);
                JSONArray arrays = jsonObject.getJSONObject(HITS).getJSONArray(HITS);
                int arraySize = arrays.size();
                for (int i = 0; i < arraySize; i++) {
                    dataList.add(arrays.getJSONObject(i));
                }
                int dataSize = dataList.size();
                // Trimming after each source caps the list at querySize plus one source's hits.
                // For example, with querySize 10 and sources returning 8 and 7 hits, the list
                // holds 15 entries after the second source, is sorted, and is cut to its first 10.
                if (dataSize > querySize) {
                    LogQueryUtils.sort(dataList);
                    dataList.subList(querySize, dataSize).clear();
                }
                // The last source's response is kept as the envelope, so its hits.total still
                // counts only that source's rows.
                resultJsonObject = jsonObject;
            }

            // Sorted again because the loop only sorts when the list grows past querySize, so
            // smaller merges would otherwise stay in arrival order.
            LogQueryUtils.sort(dataList);
            JSONArray dataJsonArray = new JSONArray();
            dataJsonArray.addAll(dataList);
            // Replaces the inner hits array of the kept response with the merged list.
            resultJsonObject.getJSONObject(HITS).put(HITS, dataJsonArray);
            return resultJsonObject.toString();
        }
    }

    @Override
    public int count(LogQueryRequest logQueryRequest, String queryJson, List<LogDataSourceInfo> logDataSourceInfos) throws Exception {
        int total = 0;
        // A shared service is counted once, so the same table is not summed several times.
        if (isSameCKService(logDataSourceInfos)) {
            String table = logDataSourceInfos.get(0).getTable();
            total = countData(EsQueryToCKSqlConverter.convertToClickhouseSQLWithoutLimit(queryJson, table), logDataSourceInfos.get(0));
        }else {
            for (LogDataSourceInfo info : logDataSourceInfos) {
                String table = info.getTable();
                total += countData(EsQueryToCKSqlConverter.convertToClickhouseSQLWithoutLimit(queryJson, table), info);
            }
        }
        return total;
    }

    /**
     * The number of rows the query gives without its page limit.
     */
    private int countData(CharSequence queryLogSql, LogDataSourceInfo info) throws Exception {
        // The inner SQL has no limit, so the count covers every matching row rather than one page.
        String response = selectData("SELECT count() AS total FROM (" + queryLogSql + ")", info);
        // count() yields a single row, so the first hit holds it, and the alias total becomes the
        // key inside _source.
        JSONObject row = JSONObject.parseObject(response).getJSONObject(HITS).getJSONArray(HITS).getJSONObject(0);
        return row.getJSONObject("_source").getIntValue("total");
    }

    // True when all data sources point to the same ClickHouse server, database and table
    private boolean isSameCKService(List<LogDataSourceInfo> logDataSourceInfos) {
        int size = logDataSourceInfos.size();
        if (size < 1) {
            return true;
        }
        LogDataSourceInfo info0 = logDataSourceInfos.get(0);
        for (int i = 1; i < size; i++) {
            LogDataSourceInfo info = logDataSourceInfos.get(i);
            // Each entry is compared only with the first, using LogQueryUtils.equals on every
            // connection field and the table.
            if (!LogQueryUtils.equals(info0.getUrl(), info.getUrl())
                    || !LogQueryUtils.equals(info0.getUs(), info.getUs())
                    || !LogQueryUtils.equals(info0.getPp(), info.getPp())
                    || !LogQueryUtils.equals(info0.getPort(), info.getPort())
                    || !LogQueryUtils.equals(info0.getDatabase(), info.getDatabase())
                    || !LogQueryUtils.equals(info0.getTable(), info.getTable())
            ) {
                return false;
            }
        }

        return true;
    }

    public String selectData(String selectQuery,LogDataSourceInfo info) throws Exception {
        JSONArray resultArray = new JSONArray();
        long total = 0;
        // A fresh DBConfig and connection are made on every call. Nothing is cached between
        // queries.
        DBConfig dbConfig = new DBConfig(DBType.ClickHouse.getValue(), info.getUrl(), info.getPort(),
                info.getDatabase(), info.getUs(),info.getPp(),null);
        try (Connection connection = DBHelper.getDBConnection(dbConfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(selectQuery)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            // Wrap each row as an Elasticsearch-style hit
            while (resultSet.next()) {
                // Counts the rows read, so total always equals the number of hits in resultArray.
                total++;
                JSONObject rowObject = new JSONObject();
                for (int i = 1; i <= columnCount; i++) {
                    // Columns are keyed by metadata name, so a repeated name overwrites the
                    // earlier value in the row object.
                    String columnName = metaData.getColumnName(i);
                    Object value = resultSet.getObject(i);
                    rowObject.put(columnName,value);
                }
                JSONObject hit = new JSONObject();
                hit.put("_source",rowObject);
                resultArray.add(hit);
            }
        }catch (Exception e){
            // The try-with-resources block has already closed the connection, statement and result
            // set. The full SQL is logged and the same exception is rethrown to the caller.
            log.error("select from ck error,query:" + selectQuery,e);
            throw e;
        }

        JSONObject hits = new JSONObject();
        hits.put(HITS,assembleJsonObj(total,resultArray));
        return hits.toJSONString();

    }


    /**
     * Builds the inner object {hits: [...], total: {value: n}}. selectData then nests it under a
     * second hits key.
     */
    public static JSONObject assembleJsonObj(long total, JSONArray resultArray){
        JSONObject totalJsonObj = new JSONObject();
        totalJsonObj.put("value",total);
        JSONObject hits_hits = new JSONObject();
        hits_hits.put(HITS,resultArray);
        hits_hits.put("total",totalJsonObj);
        return hits_hits;
    }


}
