/*
 * Reports the mean CPU load average over the last 30 seconds for an app, an instance or both, as
 * dashboard text. query reads appName and instanceId from the extension parameters and passes them
 * to getData. getData hands off to getDataFromCK when ClickhouseQueryHelper.isFromCK() is true,
 * and otherwise searches the Elasticsearch metrics indices. Both paths return a map with the
 * rounded mean under "percent" and a localized count of distinct ips under "unit", which query
 * copies into the TextChartData.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 实例负载
 */
public class CPUAvgLoadMetricsHandler implements IMetricsData {

	private static final Log log = LogFactory.getLog(CPUAvgLoadMetricsHandler.class);
	private static final String TIMESTAMP = "timestamp";
	private static final String INSTANCE_KEY = "instanceId";
	private static final String APP_NAME_KEY = "appName";
	private static final String PERCENT_INTEGER_KEY = "percent";
	private static final String UNIT_TEXT = "unit";
	public static final String METRIC_INDEX_KEYWORD = "-metrics-";
	/**
	 * Source fields fetched for each hit: ip feeds the distinct-instance count and the cpuLoadAvg
	 * mean feeds the average.
	 */
	private static String[] includeFieldsResult = new String[] {"ip", "kd.metrics.jvm.system.cpuLoadAvg.mean"};
	private final static NumberFormat nt = NumberFormat.getPercentInstance();

	@Override
	public TextChartData query(BaseQueryParameter parameter) {
		TextChartData textChartData = new TextChartData();
		String instance = parameter.getExtensionParameter().get(INSTANCE_KEY);
		try {
			// appName and instanceId may be null or empty, and getData then leaves out that
			// filter.
			Map<String,String> dataMap = getData(parameter.getExtensionParameter().get(APP_NAME_KEY),parameter.getExtensionParameter().get(INSTANCE_KEY));
			textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
			// The unit is present only when samples were found; a unit string u is shown as
			// "%(u)".
			if (dataMap.get(UNIT_TEXT) != null) {
				textChartData.setUnit("%("+dataMap.get(UNIT_TEXT)+")");
			}
		} catch (Exception e) {
			log.error("CPU avg load query error={}",e.getMessage());
		}
		return textChartData;
	}

	private Map<String,String> getData(String appName,String instanceId) {
		// ClickHouse takes precedence, and the Elasticsearch search below runs only when that
		// switch is off.
		if(ClickhouseQueryHelper.isFromCK()) {
			return getDataFromCK(appName,instanceId);
		}

		Map<String,String> map = new HashMap<>();
		IDashboardEsClient esClient = new DashboardEsClientImpl();
		// Index names start with the lower-cased cluster name followed by "-metrics-", and
		// getIndices turns that prefix and the window into the index names to search.
		String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
		Calendar now = Calendar.getInstance();
		Date end = now.getTime();
		// The window is the 30 seconds ending now, and the same start and end bound both the index
		// list and the timestamp range filter.
		now.add(Calendar.SECOND, -30);
		Date start = now.getTime();

		String[] index = MetricsUtils.getIndices(indexPre, start, end);
		SearchRequest searchRequest = new SearchRequest();
		searchRequest.indices(index);
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		// At most 1000 samples in the window are averaged; hits beyond that are not returned and
		// do not count.
		sourceBuilder.size(1000);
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
		searchRequest.source(sourceBuilder).indices(index)
				.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
		sourceBuilder.postFilter(boolQuery);
		try {
			SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
			if (searchResponse.status().getStatus() == 200) {
				SearchHit[] searchHits = searchResponse.getHits().getHits();
				// With no hits the map stays empty, so query leaves text and unit unset.
				if (searchHits.length > 0) {
					double total = 0d;
					double avg = 0d;
					Set<String> ipSet = new HashSet<>(20);
					for(final SearchHit hit : searchHits){
						final Map<String, Object> data = hit.getSourceAsMap();
						Object val = data.get("kd.metrics.jvm.system.cpuLoadAvg.mean");
						double usage = 0d;
						if (val != null) {
							// The cast expects a Double in the source map; any other type throws,
							// the catch below logs it, and the map is left empty.
							usage = (double) val;
						}
						total += usage;
						String instanceIp = (String) data.get("ip");
						// Several samples from the same ip collapse into one set entry, so the
						// unit counts instances rather than samples.
						ipSet.add(instanceIp);
					}
					// Hits without a value count as 0 in the mean; for example, 1.2, 2.5 and 3.1
					// give 6.8 / 3 = 2.27, which is stored as "2".
					avg = total/searchHits.length;
					map.put(PERCENT_INTEGER_KEY,String.valueOf(Math.round(avg)));
					map.put(UNIT_TEXT,LangRes.get("CPUAvgLoadMetricsHandler_0","{0} instances", ipSet.size()));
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
		// The window bounds go into the SQL as epoch-millisecond literals, while the caller's
		// filters below are bound as parameters.
		sql.append(" WHERE timestamp >= ").append(start.getTime());
		sql.append(" AND timestamp <= ").append(end.getTime());

		// Values are added in the same order as their placeholders, which the binding loop relies
		// on when it sets index i + 1.
		List<Object> params = new ArrayList<>();

		if(StringUtils.isNotEmpty(instanceId)){
			sql.append(" AND instanceId = ?");
			params.add(instanceId);
		}
		if(StringUtils.isNotEmpty(appName)){
			sql.append(" AND appName = ?");
			params.add(appName);
		}
		// At most 500 rows are averaged.
		sql.append(" LIMIT 500");
		log.debug("CPUAvgLoadMetricsHandler sql={}", sql.toString());
		DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
		try(Connection connection = DBHelper.getDBConnection(ckDbconfig);
			PreparedStatement stmt = connection.prepareStatement(sql.toString())){
			for (int i = 0; i < params.size(); i++) {
				stmt.setObject(i + 1, params.get(i));
			}
			try (ResultSet resultSet = stmt.executeQuery()) {
				double total = 0d;
				Set<String> ipSet = new HashSet<>(20);
				int dataSize = 0;
				while (resultSet.next()) {
					dataSize++;
					// getDouble returns 0 for a SQL NULL, so such rows count as zero load.
					Double val = resultSet.getDouble("kd_metrics_jvm_system_cpuLoadAvg_mean");
					double usage = 0d;
					if (val != null) {
						usage = val;
					}
					total += usage;
					String ipAddr = resultSet.getString("ip");
					ipSet.add(ipAddr);
				}
				// With no rows this is 0 / 0, which is NaN, and Math.round(NaN) is 0, so the map
				// still gets "0" and an instance count of zero.
				double avg = total/dataSize;
				map.put(PERCENT_INTEGER_KEY,String.valueOf(Math.round(avg)));
				map.put(UNIT_TEXT,LangRes.get("CPUAvgLoadMetricsHandler_0","{0} instances", ipSet.size()));
			}
		} catch (Exception e){
			log.error("CPUAvgLoadMetricsHandler error={}",e.getMessage());
		}
		return map;
	}

}
