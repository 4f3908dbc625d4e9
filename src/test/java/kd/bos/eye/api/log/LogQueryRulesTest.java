/*
 * Checks how log queries are built and run. A LogQueryRequest is turned into Elasticsearch JSON by
 * QueryParamBuilder, and EsQueryToCKSqlConverter translates that JSON into ClickHouse SQL, whose
 * text the tests inspect. Further tests check that CKLogQuerier counts by wrapping the query
 * rather than paging, that ClickHouse row times are printed for display, and that ESLogQuerier
 * falls over from a dead URL in a comma-separated list. Only the last test needs the started
 * console and its Elasticsearch.
 */
package kd.bos.eye.api.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.log.LogQuerier.CKLogQuerier;
import kd.bos.eye.api.log.LogQuerier.ESLogQuerier;
import kd.bos.eye.api.log.LogQuerier.EsQueryToCKSqlConverter;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;

/**
 * The query that a log request becomes, in Elasticsearch and in ClickHouse SQL, and the counting
 * and failover of the queriers.
 */
class LogQueryRulesTest {

    /**
     * Every request covers the same one-day UTC window, paged by from and size.
     */
    static LogQueryRequest request(int from, int size) {
        LogQueryRequest request = new LogQueryRequest();
        request.setTime(Arrays.asList("2024-01-01T00:00:00.000Z", "2024-01-02T00:00:00.000Z"));
        request.setFrom(from);
        request.setSize(size);
        return request;
    }

    @Test
    void aSlowQueryKeepsItsCostStrictInClickHouse() throws Exception {
        LogQueryRequest slow = request(0, 50);
        slow.setSlowQuery(true);
        slow.setClassName("kd.demo.Other");
        slow.setCost(1000);
        // A slow query becomes a range on cost that excludes the lower bound, so only costs
        // strictly above 1000 match.
        String json = QueryParamBuilder.build(slow).builder();
        assertTrue(json.contains("\"include_lower\":false"), json);
        String sql = EsQueryToCKSqlConverter.convertToClickhouseSQL(json, "logdb.logs");
        // The slow-query flag replaces the requested class name with the slow logger class.
        assertTrue(sql.contains("className = 'kd.bos.slowlog.SlowLogger'") && !sql.contains("kd.demo.Other"), sql);
        assertTrue(sql.contains("toInt64OrZero(cost) > 1000"), sql);
        assertTrue(sql.contains("time >= parseDateTime64BestEffort('2024-01-01T00:00:00.000Z', 3, 'UTC')"), sql);

        slow.setCost(0);
        // With cost 0 no cost condition is emitted at all.
        assertFalse(EsQueryToCKSqlConverter.convertToClickhouseSQL(QueryParamBuilder.build(slow).builder(), "logdb.logs").contains("cost"));
    }

    @Test
    void aKeywordPageSkipsItsOffsetOnce() throws Exception {
        LogQueryRequest page3 = request(40, 20);
        // The || splits the keyword into two alternatives, each queried separately and joined with
        // UNION ALL.
        page3.setKeyword("timeout||refused");
        String sql = EsQueryToCKSqlConverter.convertToClickhouseSQL(QueryParamBuilder.build(page3).builder(), "logdb.logs");
        assertTrue(sql.startsWith("SELECT * FROM ((SELECT * FROM logdb.logs WHERE "), sql);
        assertEquals(1, sql.split("OFFSET", -1).length - 1, sql);
        // Each branch keeps from + size = 60 rows, and only the outer query skips 40 and takes 20.
        // Applying the offset inside the branches too would drop rows from the page.
        assertTrue(sql.contains("ORDER BY time desc LIMIT 60) UNION ALL (") && sql.endsWith("ORDER BY time desc LIMIT 60)) ORDER BY time desc LIMIT 20 OFFSET 40"), sql);

        String plain = EsQueryToCKSqlConverter.convertToClickhouseSQL(QueryParamBuilder.build(request(40, 20)).builder(), "logdb.logs");
        assertTrue(plain.endsWith(" ORDER BY time desc LIMIT 20 OFFSET 40") && !plain.contains("UNION"), plain);
        // A size of 9000 is capped at 5000 in the generated query.
        page3.setSize(9000);
        assertTrue(QueryParamBuilder.build(page3).builder().contains("\"size\":5000"));
    }

    @Test
    void aShouldGroupLeavesOutTheClausesClickHouseLacks() throws Exception {
        String firstSkipped = "{\"query\":{\"bool\":{\"should\":[{\"wildcard\":{\"message2\":\"*a*\"}},{\"wildcard\":{\"message\":\"*a*\"}}]}}}";
        // message2 has no ClickHouse counterpart, so its clause is dropped and the remaining
        // alternative stays in parentheses.
        assertEquals("SELECT * FROM logdb.logs WHERE (message LIKE '%a%')", EsQueryToCKSqlConverter.convertToClickhouseSQL(firstSkipped, "logdb.logs"));
        String allSkipped = "{\"query\":{\"bool\":{\"filter\":[{\"term\":{\"level\":\"ERROR\"}}],\"should\":[{\"wildcard\":{\"stacktrace2\":\"*a*\"}}]}}}";
        // When every clause of the should group is dropped, the group disappears and only the
        // filter remains.
        assertEquals("SELECT * FROM logdb.logs WHERE level = 'ERROR'", EsQueryToCKSqlConverter.convertToClickhouseSQL(allSkipped, "logdb.logs"));
    }

    @Test
    void aSourceListLeavesOutTheFieldsClickHouseLacks() throws Exception {
        String json = "{\"_source\":[\"message\",\"message2\"],\"query\":{\"bool\":{\"filter\":[{\"term\":{\"level\":\"ERROR\"}}]}}}";
        // A _source list becomes the select list, minus fields that have no ClickHouse column.
        assertEquals("SELECT message FROM logdb.logs WHERE level = 'ERROR'", EsQueryToCKSqlConverter.convertToClickhouseSQL(json, "logdb.logs"));
    }

    @Test
    void aClickHouseCountCountsEveryMatchingRowNotThePage() throws Exception {
        List<String> sqls = new ArrayList<>();
        // selectData is stubbed to record the SQL and return a single hit whose source total is
        // 123, which count must return.
        CKLogQuerier querier = new CKLogQuerier() {
            @Override
            public String selectData(String sql, LogDataSourceInfo info) {
                sqls.add(sql);
                return "{\"hits\":{\"hits\":[{\"_source\":{\"total\":123}}],\"total\":{\"value\":1}}}";
            }
        };
        LogDataSourceInfo info = new LogDataSourceInfo();
        info.setTable("logdb.logs");
        LogQueryRequest request = request(0, 10);
        assertEquals(123, querier.count(request, QueryParamBuilder.build(request).builder(), Arrays.asList(info)));
        // The count wraps the whole filtered query in count() with no LIMIT, so it counts every
        // matching row, not just the page.
        assertTrue(sqls.get(0).startsWith("SELECT count() AS total FROM (SELECT * FROM logdb.logs WHERE ") && !sqls.get(0).contains("LIMIT"), sqls.get(0));
    }

    @Test
    void aClickHouseRowTimeIsPrintedForTheLinesOfATrace() throws Exception {
        JSONObject row = new JSONObject();
        row.put("time", 1704067200123L);
        row.put("@timestamp", "2024-01-01T00:00:00.123Z");
        JSONObject hit = new JSONObject();
        hit.put("_source", row);
        JSONObject reply = new JSONObject();
        reply.put("hits", CKLogQuerier.assembleJsonObj(1, new JSONArray(Collections.singletonList(hit))));
        List<LogObject> lines = LogQueryUtils.jsonToListObject(LogQueryHandler.printTimes(reply.toJSONString()), Collections.singletonList("time"));
        SimpleDateFormat view = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // printTimes must render the epoch-millisecond time field in the local zone as yyyy-MM-dd
        // HH:mm:ss.SSS.
        assertEquals(view.format(new Date(1704067200123L)), lines.get(0).getTime());
    }

    @Test
    void aFailoverOnOneSourceLeavesTheOthersReadable() throws Exception {
        EyeClient.start();
        int closed;
        // The port is free when taken and closed again at once, so connecting to it is expected to
        // fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String es = "http://127.0.0.1:" + System.getProperty("es.http.port");
        LogDataSourceInfo twoUrls = new LogDataSourceInfo();
        // The dead URL comes first, so the querier must move on to the live one.
        twoUrls.setUrl("http://127.0.0.1:" + closed + "," + es);
        // No index has this prefix, so a working query counts 0. The second call checks that the
        // plain source still answers after the failover.
        twoUrls.setIndex("none-");
        LogDataSourceInfo oneUrl = new LogDataSourceInfo();
        oneUrl.setUrl(es);
        oneUrl.setIndex("none-");
        LogQueryRequest request = request(0, 10);
        String json = QueryParamBuilder.build(request).builder();
        ESLogQuerier querier = new ESLogQuerier();
        assertEquals(0, querier.count(request, json, Arrays.asList(twoUrls)));
        assertEquals(0, querier.count(request, json, Arrays.asList(oneUrl)));
    }
}
