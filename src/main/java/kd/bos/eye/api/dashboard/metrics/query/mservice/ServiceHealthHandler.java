/*
 * Builds a three-column table of each service instance's most recent node-health reading within
 * the last 30 seconds, for a dashboard. query picks the source: when ClickhouseQueryHelper reports
 * ClickHouse storage it delegates to queryFromCK, otherwise it reads the nodehealth metric through
 * the metrics DAO. Both paths turn each instance's reading into a row of app name, instance id and
 * a localized health label from getHealthInf, colored red at 40 or above and green below. Rows are
 * stored under keys "1", "2" and onward, with the legend from getTableLend. An exception is
 * logged, and the result object is returned as far as it was filled.
 */
package kd.bos.eye.api.dashboard.metrics.query.mservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 健康度指标
 * 健康度: 初始化:0；健康:10；繁忙:40；过载:100
 */
public class ServiceHealthHandler implements IMetricsData {

  private static final Log log = LogFactory.getLog(ServiceHealthHandler.class);

  private final static String TIMESTAMP = "timestamp";
  private final static String INSTANCE_KEY = "instanceId";
  private final static String APPNAME_KEY = "appName";
  private final static String PERCENT_INTEGER_KEY = "percent";
  private final static String UNIT_TEXT = "unit";
  public static final String METRIC_INDEX_KEYWORD = "-metrics-";
  /**
   * Cell templates. The literal token "value" is swapped for the health label with String.replace,
   * so the label is inserted as plain text rather than as a regex replacement.
   */
  private final static String TABLE_TD_TMP_RED = "<span style='color:red;'>value</span>";
  private final static String TABLE_TD_TMP_GREEN = "<span style='color:green;'>value</span>";
  private final static String TABLE_TD_TMP_WARN = "<span style='color:green;'>value</span>";
  private final static String TABLE_TD_TMP_KEY = "value";
  private final static String GC_COUNT_KEY = "gcCount";
  private final static String GC_MAX_TIME_KEY = "maxTime";
  private final static String GC_AVG_TIME_KEY = "avgTime";

  private final static String ZERO_KEY = "0";
  private final static String INSTANCE_ID_DEFAULT_KEY = "empty";
  private final static String HEALTH_TEMPLATE = "<table style='width:100%;text-align: center;font-size:15px'><tr><th>实例</th><th>健康状态</th></tr><tr style='font-size:45px'><td style='color:#f13405;font-weight: bold'>instanceId<td style=health</td><td style='color:#cssColor;font-weight: bold'>health</td></tr></table>";
  /**
   * Tooltip span that holds "instanceId" twice. Callers replace both with the same text, so it
   * shows as the hover title and as the cell text.
   */
  private final static String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

  /**
   * Legend order must match the cell order built in both query paths: app name, instance, then
   * health label.
   */
  private static List<String> getTableLend() {
    String lend0 = LangRes.get("ServiceHealthHandler_0", "Service Name");
    String lend1 = LangRes.get("ServiceHealthHandler_1", "Service Instance");
    String lend2 = LangRes.get("ServiceHealthHandler_2", "Health Status");
    return Arrays.asList(lend0,lend1,lend2);
  }

  @Override
  public BaseChartData query(BaseQueryParameter parameter) {
    // The ClickHouse path bypasses the DAO entirely. Both paths share the same 30-second window
    // and row layout.
    if (ClickhouseQueryHelper.isFromCK()) {
      return queryFromCK(parameter);
    }

    //实例和维度基于这个数据统计
    Calendar now = Calendar.getInstance();
    // The window runs from 30 seconds before the call up to the call time.
    Date endD = now.getTime();
    now.add(Calendar.SECOND, -30);
    Date startD = now.getTime();

    ExtChartData extChartData = new ExtChartData();
    try {
      // Both filters are optional. An empty value leaves the condition unrestricted on that field.
      String appName = parameter.getExtensionParameter().get("appName");
      String instanceId = parameter.getExtensionParameter().get("instanceId");

      MetricsCondition condition = new MetricsCondition();
      if (StringUtils.isNotEmpty(appName)) {
        condition.setAppName(appName);
      }
      if (StringUtils.isNotEmpty(instanceId)) {
        condition.setInstanceId(instanceId);
      }
      condition.setMetrics("kd.metrics.mservice.nodehealth");
      List<String> includes = new ArrayList<>(4);
      includes.add("kd.metrics.mservice.nodehealth");
      includes.add(TIMESTAMP);
      includes.add("ip");
      includes.add(INSTANCE_KEY);
      includes.add(APPNAME_KEY);
      condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
      // Up to 10000 records are requested for the window.
      condition.setPageSize(10000);
      condition.setStart(startD);
      condition.setEnd(endD);

      SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
      sourceBuilder.size(10000);
      sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
      sourceBuilder.trackTotalHits(true);

      IMetricsEsDao dao = new IMetricsEsDaoImpl();
      List<MetricsResultData> dataList = dao.queryMetricsRange(condition);
      // Reversing the DAO's order means the loop below takes, for each instance, the record the
      // DAO returned last.
      Collections.reverse(dataList);

      Set<String> uniSet = new HashSet<>();
      // Distinct instance ids. Each one yields at most one row.
      dataList.forEach(data -> uniSet.add(data.getInstanceId()));

      int i = 1;
      Map<String, List<Object>> yData = new HashMap<>(16);
      for (String instanceIdVal : uniSet) {
        List<Object> list = new ArrayList<>(16);
        for (MetricsResultData metricsResultData : dataList) {
          if (!instanceIdVal.equals(metricsResultData.getInstanceId())) {
            continue;
          }
          // replaceAll fills both placeholders, so the app name appears as both tooltip and text.
          list.add(TIP_HTML.replaceAll(INSTANCE_KEY, metricsResultData.getAppName()));
          list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instanceIdVal));
          // Example: 40 gives Busy and 100 gives Overload, both red. 0 gives Initialize and 10
          // gives Healthy, both green. An unmapped value such as 25 gives Error, shown in green.
          String healthInfo = getHealthInf(metricsResultData.getVal()); //结果显示的健康值
          if(metricsResultData.getVal()>=40)
            list.add(TABLE_TD_TMP_RED.replace(TABLE_TD_TMP_KEY, healthInfo));
          else
            list.add(TABLE_TD_TMP_GREEN.replace(TABLE_TD_TMP_KEY, healthInfo)); //healthVal判断颜色
          // Stops after the first matching record, so each row holds exactly three cells.
          break;
        }
        // Keys count up from 1 in HashSet iteration order, so row numbering is not tied to
        // instance id order.
        yData.put(String.valueOf(i++), list);
      }

      extChartData.setLegend(getTableLend());
      extChartData.setyData(yData);
    } catch (Exception e) {
      log.error("Count fullGC query error={}", e.getMessage());
    }

    return extChartData;
  }

  /**
   * Converts the reading with MetricsUtils.floatToInt. Only the four values 0, 10, 40 and 100 map
   * to named labels; any other converted value falls to the Error label.
   */
  private String getHealthInf(double level) {
    int intLevel = MetricsUtils.floatToInt((float) level);
    String info = "";
    switch (intLevel) {
      case 0:
        info = LangRes.get("ServiceHealthHandler_3", "Initialize"); //初始化
        break;
      case 10:
        info = LangRes.get("ServiceHealthHandler_4", "Healthy"); //健康
        break;
      case 40:
        info = LangRes.get("ServiceHealthHandler_5", "Busy"); //繁忙
        break;
      case 100:
        info = LangRes.get("ServiceHealthHandler_6", "Overload"); //过载
        break;
      default:
        info = LangRes.get("ServiceHealthHandler_7", "Error"); //错误
        break;
    }
    return info;
  }


  public BaseChartData queryFromCK(BaseQueryParameter parameter) {

    Calendar now = Calendar.getInstance();
    Date endD = now.getTime();
    now.add(Calendar.SECOND, -30);
    Date startD = now.getTime();

    ExtChartData extChartData = new ExtChartData();

    // The table name can be overridden with the system property apm.gov.storage.ck.metrics.table.
    // By default it is the cluster name followed by _apm_metrics_target.
    String tableName = System.getProperty("apm.gov.storage.ck.metrics.table", Instance.getClusterName() + "_apm_metrics_target");
    String appName = parameter.getExtensionParameter().get("appName");
    String instanceId = parameter.getExtensionParameter().get("instanceId");
    StringBuilder sql = new StringBuilder();
    // The window bounds are epoch milliseconds written into the SQL as quoted literals. The
    // optional filters below are bound as parameters instead.
    sql.append("SELECT DISTINCT ON (instanceId) instanceId,appName,kd_metrics_mservice_nodehealth as nodehealth ")
        .append("FROM ").append(tableName).append(" WHERE timestamp BETWEEN '").append(startD.getTime()).append("' AND '").append(endD.getTime()).append("' ");
    List<Object> params = new ArrayList<>();
    if (StringUtils.isNotEmpty(appName)) {
      sql.append("AND appName = ? ");
      params.add(appName);
    }
    if (StringUtils.isNotEmpty(instanceId)) {
      sql.append("AND instanceId = ? ");
      params.add(instanceId);
    }
    // Ordering by instance and then newest timestamp first, together with DISTINCT ON
    // (instanceId), asks for one row per instance. At most 1000 rows come back.
    sql.append("ORDER BY instanceId, timestamp DESC ").append("LIMIT 1000");

    log.debug("Node health query sql={}", sql);
    DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();

    try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
        PreparedStatement statement = connection.prepareStatement(sql.toString())) {
      // JDBC indices start at 1 and follow the order in which placeholders were appended. params
      // must therefore stay in the same order as the AND clauses above.
      for (int i = 0; i < params.size(); i++) {
        statement.setObject(i + 1, params.get(i));
      }
      try (ResultSet resultSet = statement.executeQuery()) {
        Set<String> uniSet = new HashSet<>(16);

        Map<String, List<Object>> yData = new HashMap<>(16);
        int i = 1;
        while (resultSet.next()) {
          String instanceIdVal = resultSet.getString("instanceId");
          // Set.add returns false for an instance already seen. Any repeat row for that instance
          // is ignored, and only the first in result order is used.
          if (uniSet.add(instanceIdVal)) {
            List<Object> list = new ArrayList<>(16);
            String appNameVal = resultSet.getString("appName");
            double healthValue = resultSet.getDouble("nodehealth");

            list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
            list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instanceIdVal));
            String healthInfo = getHealthInf(healthValue); //结果显示的健康值
            if(healthValue >= 40)
              list.add(TABLE_TD_TMP_RED.replace(TABLE_TD_TMP_KEY, healthInfo));
            else
              list.add(TABLE_TD_TMP_GREEN.replace(TABLE_TD_TMP_KEY, healthInfo)); //healthVal判断颜色
            // The counter advances only for new instances, so the keys stay consecutive.
            yData.put(String.valueOf(i++), list);
          }
        }

        extChartData.setLegend(getTableLend());
        extChartData.setyData(yData);
      }
    } catch (Exception e) {
      // Connection, statement and result set are closed by try-with-resources before this logs.
      // The returned object may then lack legend and data.
      log.error("Node health query error={}", e.getMessage());
    }

    return extChartData;
  }
}
