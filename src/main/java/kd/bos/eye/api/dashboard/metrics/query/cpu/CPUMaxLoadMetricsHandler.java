/*
 * Reports the single highest CPU load average seen in the last 30 seconds, together with where it
 * came from, as dashboard text. query passes appName and instanceId from the extension parameters
 * to getData. getData uses getDataFromCK when ClickhouseQueryHelper.isFromCK() is true and
 * otherwise runs a sorted Elasticsearch search. Either path puts the rounded maximum under
 * "percent" and the reporting source under "unit", and query wraps both into the TextChartData.
 */
package kd.bos.eye.api.dashboard.metrics.query.cpu;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 实例负载
 */
public class CPUMaxLoadMetricsHandler implements IMetricsData {

	private static final Log log = LogFactory.getLog(CPUMaxLoadMetricsHandler.class);
	private static final String TIMESTAMP = "timestamp";
	private static final String INSTANCE_KEY = "instanceId";
	private static final String APP_NAME_KEY = "appName";
	private static final String PERCENT_INTEGER_KEY = "percent";
	private static final String UNIT_TEXT = "unit";
	public static final String METRIC_INDEX_KEYWORD = "-metrics-";
	/**
	 * appName is fetched along with ip and the metric, but the unit label is built from the
	 * requested appName, not from this field.
	 */
	private static String[] includeFieldsResult = new String[] {APP_NAME_KEY, "ip", "kd.metrics.jvm.system.cpuLoadAvg.mean"};
	private final static NumberFormat nt = NumberFormat.getPercentInstance();

	@Override
	public TextChartData query(BaseQueryParameter parameter) {
		TextChartData textChartData = new TextChartData();
		String instance = parameter.getExtensionParameter().get(INSTANCE_KEY);
		try {
			Map<String,String> dataMap = getData(parameter.getExtensionParameter().get(APP_NAME_KEY),parameter.getExtensionParameter().get(INSTANCE_KEY));
			textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
			// The unit is set only when a top sample was found; a unit string x is shown as
			// "%(x)".
			if (dataMap.get(UNIT_TEXT) != null) {
				textChartData.setUnit("%("+dataMap.get(UNIT_TEXT)+")");
			}
		} catch (Exception e) {
			log.error("Count Slow query error={}",e.getMessage());
		}
		return textChartData;
	}

	private Map<String,String> getData(String appName,String instanceId) {
		// ClickHouse is used when enabled, and the Elasticsearch search below runs only otherwise.
		if(ClickhouseQueryHelper.isFromCK()) {
			return getDataFromCK(appName,instanceId);
		}

		Map<String,String> map = new HashMap<>();
		IDashboardEsClient esClient = new DashboardEsClientImpl();
		String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
		Calendar now = Calendar.getInstance();
		Date end = now.getTime();
		// The window looks back 30 seconds from now and bounds both the index selection and the
		// timestamp filter.
		now.add(Calendar.SECOND, -30);
		Date start = now.getTime();

		String[] index = MetricsUtils.getIndices(indexPre, start, end);
		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(index);
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		// One hit is enough, because with the descending sort below it is the sample with the
		// highest load.
		sourceBuilder.size(1);
		sourceBuilder.trackTotalHits(true);
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

		if(StringUtils.isNotEmpty(instanceId)){
			// Matching on the .keyword subfield compares the whole id value instead of analyzed
			// tokens.
			boolQuery.must(QueryBuilders.matchPhraseQuery(INSTANCE_KEY+".keyword", instanceId));
		}
		if(StringUtils.isNotEmpty(appName)){
			boolQuery.must(QueryBuilders.matchPhraseQuery(APP_NAME_KEY + ".keyword", appName));
		}
		// Epoch milliseconds, inclusive at both ends.
		boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
		// 包含字段
		String[] excludeFieldsResult = new String[] {};
		sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
		// Descending order on the metric puts the maximum first, and Elasticsearch by default
		// sorts documents missing the field last.
		sourceBuilder.sort("kd.metrics.jvm.system.cpuLoadAvg.mean", SortOrder.DESC);
		searchRequest.source(sourceBuilder).indices(index)
				.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
		sourceBuilder.postFilter(boolQuery);
		try {
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
			if (searchResponse.status().getStatus() == 200) {
				SearchHit[] searchHits = searchResponse.getHits().getHits();
				// With no hits the map stays empty, and query then sets neither text nor unit.
				if (searchHits.length > 0) {
					final Map<String, Object> data = searchHits[0].getSourceAsMap();
					Object val = data.get("kd.metrics.jvm.system.cpuLoadAvg.mean");
					double usage = 0d;
					if (val != null) {
						// The cast expects a Double in the source map; any other type throws, is
						// logged below, and leaves the map empty.
						usage = (double) val;
					}
					String ipAddr = (String) data.get("ip");
					// A top value of 87.6, for example, is stored as "88".
					map.put(PERCENT_INTEGER_KEY,String.valueOf(Math.round(usage)));
					// With an appName filter the unit reads appName-ip; without one it is just the
					// ip of the top sample.
					if(StringUtils.isNotEmpty(appName)){
						map.put(UNIT_TEXT,appName+"-"+ipAddr);
					} else {
						map.put(UNIT_TEXT,ipAddr);
					}
				}
			}
		} catch (Exception e){
			log.error(e);
		}
		return map;
	}

	private Map<String,String> getDataFromCK(String appName,String instanceId) {
		Map<String,String> map = new HashMap<>();
		// A system property can override the table name; otherwise it is the cluster name plus
		// "_apm_metrics_target".
		String tableName = System.getProperty("apm.gov.storage.ck.metrics.table", Instance.getClusterName()+"_apm_metrics_target");
		Calendar now = Calendar.getInstance();
		Date end = now.getTime();
		now.add(Calendar.SECOND, -30);
		Date start = now.getTime();

		StringBuilder sql = new StringBuilder("SELECT appName,ip,kd_metrics_jvm_system_cpuLoadAvg_mean FROM ");
		sql.append(tableName);
		// The window bounds are written into the SQL as epoch-millisecond literals; only the
		// caller's filters are bound as parameters.
		sql.append(" WHERE timestamp >= ").append(start.getTime());
		sql.append(" AND timestamp <= ").append(end.getTime());

		List<Object> params = new ArrayList<>();

		// Values are added in the same order as their placeholders, which the binding loop relies
		// on when it sets index i + 1.
		if(StringUtils.isNotEmpty(instanceId)){
			sql.append(" AND instanceId = ?");
			params.add(instanceId);
		}
		if(StringUtils.isNotEmpty(appName)){
			sql.append(" AND appName = ?");
			params.add(appName);
		}
		// Ordering by the metric with LIMIT 1 matches the Elasticsearch path, so the loop below
		// runs at most once, and no rows leaves the map empty.
		sql.append(" ORDER BY kd_metrics_jvm_system_cpuLoadAvg_mean DESC LIMIT 1");
		log.debug("CPUMaxLoadMetricsHandler sql={}", sql.toString());
		DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
		try(Connection connection = DBHelper.getDBConnection(ckDbconfig);
			PreparedStatement stmt = connection.prepareStatement(sql.toString())){
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			try (ResultSet resultSet = stmt.executeQuery()) {
				while (resultSet.next()) {
					// getDouble returns 0 for a SQL NULL, so such a row would report a load of 0.
					Double val = resultSet.getDouble("kd_metrics_jvm_system_cpuLoadAvg_mean");
					double usage = 0d;
					if (val != null) {
						usage = val;
					}
					String ipAddr = resultSet.getString("ip");
					map.put(PERCENT_INTEGER_KEY,String.valueOf(Math.round(usage)));
					if(StringUtils.isNotEmpty(appName)){
						map.put(UNIT_TEXT,appName+"-"+ipAddr);
					} else {
						map.put(UNIT_TEXT,ipAddr);
					}
				}
			}
		} catch (Exception e){
			log.error("CPUMaxLoadMetricsHandler error={}",e.getMessage());
		}
		return map;
	}

}
