/*
 * Checks the helpers beneath the dashboard metric queries without starting the server. These
 * include how a time window maps to daily index names and how a float is rounded. They also cover
 * which query DAO the storage-type property selects and how ClickHouse settings and timestamps are
 * parsed. The last checks are how a WHERE clause is built and whether the Elasticsearch client
 * builds over HTTPS. Each test sets the system properties it needs and clears them again, so later
 * tests see the defaults.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryDaoImplFactory;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IQueryCKDaoImpl;
import kd.bos.eye.api.dashboard.metrics.impl.IQueryEsDaoImpl;
import kd.bos.government.metadata.db.DBConfig;

/**
 * The rules under the metric queries: daily index names, the choice of store, and the ClickHouse
 * settings and SQL filters.
 */
class DashboardRulesTest {

    @Test
    void theDailyIndicesCoverEachDayOfTheWindow() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The window runs from 23:30 on 28 February to 00:10 on 1 March 2024. It touches three
        // calendar days, including the leap day, so three indices are expected in day order.
        assertArrayEquals(new String[]{"c-metrics-2024-02-28", "c-metrics-2024-02-29", "c-metrics-2024-03-01"},
                MetricsUtils.getIndices("c-metrics-", format.parse("2024-02-28 23:30"), format.parse("2024-03-01 00:10")));
        // A zero-length window still yields its own day's index.
        assertArrayEquals(new String[]{"c-metrics-2024-03-01"},
                MetricsUtils.getIndices("c-metrics-", format.parse("2024-03-01 08:00"), format.parse("2024-03-01 08:00")));
        // floatToInt rounds half up: 2.5 gives 3, while 2.4 gives 2.
        assertEquals(3, MetricsUtils.floatToInt(2.5f));
        assertEquals(2, MetricsUtils.floatToInt(2.4f));
    }

    @Test
    void clickhouseIsChosenBySettingAndItsQueriesFilterSafely() throws Exception {
        // With the property unset, the Elasticsearch DAO is returned.
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryEsDaoImpl);
        System.setProperty("apm.gov.invoke.report.storage.type", "ClickHouse");
        // A value that differs from clickhouse only in case still selects Elasticsearch; only the
        // lowercase value switches to the ClickHouse DAO.
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryEsDaoImpl);
        System.setProperty("apm.gov.invoke.report.storage.type", "clickhouse");
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryCKDaoImpl);
        System.clearProperty("apm.gov.invoke.report.storage.type");

        // The ClickHouse settings are newline-separated key=value pairs. The username is given in
        // Encrypters.encode form and is expected back decoded as reader.
        System.setProperty("apm.gov.clickhouse.config", "ip=10.1.2.3\nport=8123\nusername=" + Encrypters.encode("reader")
                + "\npassword=secret\ndatabase=apm\nschema=apm");
        DBConfig config = ClickhouseQueryHelper.getCKDbconfig();
        // Cleared straight after reading so no later test picks up these settings.
        System.clearProperty("apm.gov.clickhouse.config");
        assertEquals("10.1.2.3", config.getIp());
        assertEquals(8123, config.getPort());
        assertEquals("reader", config.getUserName());
        assertEquals("apm", config.getDbName());

        // 1704164645006 is the epoch millisecond of 2024-01-02T03:04:05.006Z. An empty string must
        // raise a RuntimeException rather than return a date.
        assertEquals(1704164645006L, ClickhouseQueryHelper.stringToDate("2024-01-02T03:04:05.006Z").getTime());
        assertThrows(RuntimeException.class, () -> ClickhouseQueryHelper.stringToDate(""));
        List<Callable<Long>> parses = new ArrayList<>();
        // Each of the 4000 parses picks a day from 1 to 9 and subtracts (day - 2) days, so every
        // correct result folds back to one instant. For example, day 5 minus 3 days equals the
        // day-2 value. Running them on eight threads checks that the parser gives correct results
        // when shared.
        for (int i = 0; i < 4000; i++) {
            int day = i % 9 + 1;
            parses.add(() -> ClickhouseQueryHelper.stringToDate("2024-01-0" + day + "T03:04:05.006Z").getTime() - (day - 2) * 86_400_000L);
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (Future<Long> parsed : pool.invokeAll(parses)) {
            assertEquals(1704164645006L, parsed.get());
        }
        pool.shutdown();

        ArmorCondition condition = new ArmorCondition();
        condition.setStart(new Date(1000));
        condition.setEnd(new Date(2000));
        condition.setAppName("a'b--c");
        condition.setIp("10.0.0.1");
        // buildWhereClause is private, so it is reached by reflection.
        Method where = IQueryCKDaoImpl.class.getDeclaredMethod("buildWhereClause", ArmorCondition.class);
        where.setAccessible(true);
        // The appName's single quote is doubled and each hyphen gets a backslash. The bounds are
        // the raw millisecond values of start and end.
        assertEquals("WHERE timestamp BETWEEN 1000 AND 2000 AND appName = 'a''b\\-\\-c' AND ip = '10.0.0.1' ",
                where.invoke(new IQueryCKDaoImpl(), condition));
    }

    @Test
    void anHttpsTrustStoreWithoutPasswordBuildsTheClient() throws Exception {
        // An empty PKCS12 store saved with a password gives the client a real trust file to open.
        File store = File.createTempFile("trust", ".p12");
        KeyStore empty = KeyStore.getInstance("pkcs12");
        empty.load(null, null);
        try (OutputStream out = new FileOutputStream(store)) {
            empty.store(out, "store".toCharArray());
        }
        // Only the schema and cert path are set, with no store password property; that is the case
        // under test.
        System.setProperty("gov.storage.es.schema", "https");
        System.setProperty("gov.storage.es.certpath", store.getPath());
        // The constructor and the esClient field are private, so both are reached by reflection.
        // The properties are cleared before the assertion, so a null client does not leave them
        // set.
        Constructor<EsClient> create = EsClient.class.getDeclaredConstructor();
        create.setAccessible(true);
        Field client = EsClient.class.getDeclaredField("esClient");
        client.setAccessible(true);
        Object built = client.get(create.newInstance());
        System.clearProperty("gov.storage.es.schema");
        System.clearProperty("gov.storage.es.certpath");
        assertNotNull(built);
    }
}
