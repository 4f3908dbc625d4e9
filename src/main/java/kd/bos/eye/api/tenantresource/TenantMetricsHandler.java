/*
 * Turns the flat tenant samples from the configured storage into chart objects for the front end.
 * Samples are sorted by timestamp, then grouped by account display name and by resource name, with
 * both levels sorted. For each pair, put builds three charts, one per MetricsEnum value, that
 * share the x-axis labels and the list of node IPs. The reply maps keys such as
 * "<tenant>-<resource>-active" to those charts in that order.
 */
package kd.bos.eye.api.tenantresource;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.eye.api.tenantresource.entity.MetricsEnum;
import kd.bos.eye.api.tenantresource.entity.TenantMetrics;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.util.JSONUtils;

/**
 * The tenant samples of the resource queues as charts per tenant: for each account (by name) and
 * resource queue, one chart each of the active, waiting and rejected numbers, with a series per
 * node ip. The body holds the query of Storage.queryTenantMetrics.
 */
public class TenantMetricsHandler extends AbstractHttpHandler {
    /**
     * Joins tenant, resource and metric both in the chart keys and in the chart titles.
     */
    private static final String SPLIT = "-";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        Storage storage = StorageFactory.getStorage(StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type",
                StorageType.ELASTICSEARCH.value())));
        // toJavaList turns the storage's JSON rows into TenantMetrics beans. The sort that follows
        // compares the Long timestamps directly, so it needs a non-null timestamp on every sample.
        List<TenantMetrics> list = storage.queryTenantMetrics(params).toJavaList(TenantMetrics.class);
        // Maps account id to account name; a duplicate id keeps its first name, so toMap does not
        // throw on it.
        Map<String, String> nameMap = TenantWeightManage.getAllAccountsOfCurrentEnv().stream()
                .collect(Collectors.toMap(Account::getAccountId, Account::getAccountName, (a, b) -> a));

        // 按照租户、资源名称分组，按照时间戳正序排序
        Map<String, Map<String, List<TenantMetrics>>> grouped = list.stream()
                .sorted(Comparator.comparing(TenantMetrics::getTimestamp))
                .collect(Collectors.groupingBy(m -> nameMap.getOrDefault(m.getAccountId(), m.getAccountId()), TreeMap::new,
                        Collectors.groupingBy(TenantMetrics::getResourceName, TreeMap::new, Collectors.toList())));

        // new JSONObject(true) keeps insertion order. Charts therefore come out tenant by tenant,
        // resource by resource, and in the order active, waiting, rejected.
        JSONObject retData = new JSONObject(true);
        // The tenant keys are display names, falling back to the raw account id for accounts not
        // in the current environment; two accounts that share a name are charted together.
        grouped.forEach((tenant, resources) -> resources.forEach((resource, data) -> {
            // Both sets keep the order of first appearance in the time-sorted samples. The x
            // labels therefore run in time order, and a label reported by several nodes appears
            // once.
            Set<String> xData = new LinkedHashSet<>();
            Set<String> legends = new LinkedHashSet<>();
            data.forEach(m -> {
                xData.add(m.getxAxis());
                legends.add(m.getIp());
            });
            put(retData, tenant, resource, MetricsEnum.ACTIVE, data, TenantMetrics::getActive, xData, legends);
            put(retData, tenant, resource, MetricsEnum.WAITING, data, TenantMetrics::getWaiting, xData, legends);
            put(retData, tenant, resource, MetricsEnum.REJECTED, data, TenantMetrics::getRejected, xData, legends);
        }));

        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

    private static void put(JSONObject retData, String tenant, String resource, MetricsEnum metric, List<TenantMetrics> data,
                            Function<TenantMetrics, Integer> value, Set<String> xData, Set<String> legends) {
        Map<String, List<Integer>> yAxis = new LinkedHashMap<>();
        // Each IP's list holds one value per sample of that IP, in time order. For example, the
        // samples (t1,A,3), (t1,B,5), (t2,A,4) give {A:[3,4], B:[5]} against xAxis [t1,t2].
        data.forEach(m -> yAxis.computeIfAbsent(m.getIp(), key -> new ArrayList<>()).add(value.apply(m)));
        JSONObject chart = new JSONObject(true);
        // The title uses the display text and the key uses the label, e.g. title "T1-db-Active"
        // under the key "T1-db-active".
        chart.put("name", tenant + SPLIT + resource + SPLIT + metric.getDes());
        chart.put("xAxis", xData);
        chart.put("legendData", legends);
        chart.put("yAxis", yAxis);
        retData.put(tenant + SPLIT + resource + SPLIT + metric.getLabel(), chart);
    }
}
