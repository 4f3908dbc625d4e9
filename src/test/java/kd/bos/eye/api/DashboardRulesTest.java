package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.encrypt.Encrypters;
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
        assertArrayEquals(new String[]{"c-metrics-2024-02-28", "c-metrics-2024-02-29", "c-metrics-2024-03-01"},
                MetricsUtils.getIndices("c-metrics-", format.parse("2024-02-28 23:30"), format.parse("2024-03-01 00:10")));
        assertArrayEquals(new String[]{"c-metrics-2024-03-01"},
                MetricsUtils.getIndices("c-metrics-", format.parse("2024-03-01 08:00"), format.parse("2024-03-01 08:00")));
        assertEquals(3, MetricsUtils.floatToInt(2.5f));
        assertEquals(2, MetricsUtils.floatToInt(2.4f));
    }

    @Test
    void clickhouseIsChosenBySettingAndItsQueriesFilterSafely() throws Exception {
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryEsDaoImpl);
        System.setProperty("apm.gov.invoke.report.storage.type", "ClickHouse");
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryEsDaoImpl);
        System.setProperty("apm.gov.invoke.report.storage.type", "clickhouse");
        assertTrue(IQueryDaoImplFactory.getQueryDaoImpl() instanceof IQueryCKDaoImpl);
        System.clearProperty("apm.gov.invoke.report.storage.type");

        System.setProperty("apm.gov.clickhouse.config", "ip=10.1.2.3\nport=8123\nusername=" + Encrypters.encode("reader")
                + "\npassword=secret\ndatabase=apm\nschema=apm");
        DBConfig config = ClickhouseQueryHelper.getCKDbconfig();
        System.clearProperty("apm.gov.clickhouse.config");
        assertEquals("10.1.2.3", config.getIp());
        assertEquals(8123, config.getPort());
        assertEquals("reader", config.getUserName());
        assertEquals("apm", config.getDbName());

        assertEquals(1704164645006L, ClickhouseQueryHelper.stringToDate("2024-01-02T03:04:05.006Z").getTime());
        assertThrows(RuntimeException.class, () -> ClickhouseQueryHelper.stringToDate(""));

        ArmorCondition condition = new ArmorCondition();
        condition.setStart(new Date(1000));
        condition.setEnd(new Date(2000));
        condition.setAppName("a'b--c");
        condition.setIp("10.0.0.1");
        Method where = IQueryCKDaoImpl.class.getDeclaredMethod("buildWhereClause", ArmorCondition.class);
        where.setAccessible(true);
        assertEquals("WHERE timestamp BETWEEN 1000 AND 2000 AND appName = 'a''b\\-\\-c' AND ip = '10.0.0.1' ",
                where.invoke(new IQueryCKDaoImpl(), condition));
    }
}
