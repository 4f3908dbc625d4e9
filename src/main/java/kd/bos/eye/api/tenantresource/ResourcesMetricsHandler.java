/*
 * Serves a POST query for per-tenant resource metrics and reshapes the stored samples into chart
 * series. The request body goes unchanged to the configured storage backend. The returned rows are
 * grouped by node ip and resource name and sorted by timestamp. Each group then becomes three
 * charts, for active, waiting and rejected counts. Tenant account ids are shown as account names
 * where the current environment knows them, and the charts are returned inside an ApiResponse with
 * code 0.
 */
package kd.bos.eye.api.tenantresource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class ResourcesMetricsHandler extends AbstractHttpHandler {

    /**
     * The backend is chosen once, at class load, from the system property, with Elasticsearch as
     * the default; changing the property later does not affect this handler.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type",
            StorageType.ELASTICSEARCH.value()));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    /**
     * Separator used both in the chart titles and in the keys of the returned object.
     */
    private static final String SPLIT = "-";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String,Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        JSONArray array = storage.queryTenantMetrics(params);

        List<TenantMetrics> list = array.toJavaList(TenantMetrics.class);

        //将租户账号id替换成租户名称
        List<Account> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv();
        //租户账号id:租户账号名称
        Map<String,String> nameMap = new HashMap<>(accounts.size());
        // If two accounts share an id, the name of the later one in the list wins.
        accounts.forEach(account -> {
            nameMap.put(account.getAccountId(),account.getAccountName());
        });

        // 按照ip、资源名称分组，  按照时间戳正序排序
        Map<String, Map<String, List<TenantMetrics>>> groupedAndSorted =
                list.stream()
                        .collect(
                                Collectors.groupingBy(TenantMetrics::getIp,
                                        Collectors.groupingBy(TenantMetrics::getResourceName,
                                                Collectors.collectingAndThen(
                                                        Collectors.toList(),
                                                        items -> items.stream()
                                                                .sorted(Comparator.comparing(TenantMetrics::getTimestamp))
                                                                .collect(Collectors.toList())
                                                )
                                        )
                                )
                        );

        JSONObject retData = new JSONObject();
        for (Map.Entry<String, Map<String, List<TenantMetrics>>> ipEntry : groupedAndSorted.entrySet()) {
            String ip = ipEntry.getKey();
            Map<String, List<TenantMetrics>> resources = ipEntry.getValue();
            for (Map.Entry<String, List<TenantMetrics>> resourceEntry : resources.entrySet()) {
                String resource = resourceEntry.getKey();
                List<TenantMetrics> data = resourceEntry.getValue();

                // The first sample of the group sets this; later samples replace it only while it
                // is still an empty string.
                String appName = "";
                // Tenant names in order of first appearance; two accounts that map to the same
                // name share one series.
                Set<String> legends = new LinkedHashSet<>(16);
                Map<String,List<Integer>> activeTenantData = new HashMap<>(6);
                Map<String,List<Integer>> waitingTenantData = new HashMap<>(6);
                Map<String,List<Integer>> rejectedTenantData = new HashMap<>(6);
                // Distinct x-axis values in timestamp order; its size tells which column the
                // current sample belongs to.
                Set<String> xData = new LinkedHashSet<>(16);
                for (TenantMetrics tenantMetrics : data) {
                    if ("".equals(appName)) {
                        appName = tenantMetrics.getAppName();
                    }
                    String accountId = tenantMetrics.getAccountId();
                    // Accounts unknown to the current environment keep their raw id as the series
                    // name.
                    String name = nameMap.containsKey(accountId) ? nameMap.get(accountId) : accountId;
                    legends.add(name);
                    xData.add(tenantMetrics.getxAxis());
                    // A tenant without a sample at an earlier time gets null there, so its values stay on the xAxis times.
                    List<Integer> aData = pad(activeTenantData.computeIfAbsent(name, key -> new ArrayList<>(16)), xData.size() - 1);
                    // Example: samples A@t1, A@t2, B@t2 give A=[a1] then [a1,a2]. B is first
                    // padded to size 1 and then gets its value, giving [null,b2].
                    aData.add(tenantMetrics.getActive());
                    List<Integer> wData = pad(waitingTenantData.computeIfAbsent(name, key -> new ArrayList<>(16)), xData.size() - 1);
                    wData.add(tenantMetrics.getWaiting());
                    List<Integer> rData = pad(rejectedTenantData.computeIfAbsent(name, key -> new ArrayList<>(16)), xData.size() - 1);
                    rData.add(tenantMetrics.getRejected());
                }
                // Trailing pad, so every series has exactly xData.size() entries; if A has no
                // sample at a third time t3 it becomes [a1,a2,null].
                for (String name : legends) {
                    pad(activeTenantData.get(name), xData.size());
                    pad(waitingTenantData.get(name), xData.size());
                    pad(rejectedTenantData.get(name), xData.size());
                }

                // active：
                JSONObject activeData = new JSONObject();
                String activeTitle = appName+SPLIT+ip+SPLIT+resource + SPLIT + MetricsEnum.ACTIVE.getDes();
                activeData.put("name",activeTitle);
                // All three charts share the same xData and legends objects, so their columns line
                // up.
                activeData.put("xAxis",xData);
                activeData.put("legendData", legends);
                activeData.put("yAxis", activeTenantData);
                // waiting：
                JSONObject waitingData = new JSONObject();
                String waitingTitle = appName+SPLIT+ip+SPLIT+resource + SPLIT + MetricsEnum.WAITING.getDes();
                waitingData.put("name",waitingTitle);
                waitingData.put("xAxis",xData);
                waitingData.put("legendData", legends);
                waitingData.put("yAxis", waitingTenantData);
                // rejected：
                JSONObject rejectedData = new JSONObject();
                String rejectedTitle = appName+SPLIT+ip+SPLIT+resource + SPLIT + MetricsEnum.REJECTED.getDes();
                rejectedData.put("name",rejectedTitle);
                rejectedData.put("xAxis",xData);
                rejectedData.put("legendData", legends);
                rejectedData.put("yAxis", rejectedTenantData);

                // Keys leave out appName and end with the metric label rather than its
                // description.
                String activeKey = ip+SPLIT+resource+SPLIT+MetricsEnum.ACTIVE.getLabel();
                retData.put(activeKey,activeData);
                String waitingKey = ip+SPLIT+resource+SPLIT+MetricsEnum.WAITING.getLabel();
                retData.put(waitingKey,waitingData);
                String rejectedKey = ip+SPLIT+resource+SPLIT+MetricsEnum.REJECTED.getLabel();
                retData.put(rejectedKey,rejectedData);

            }
        }

        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setData(retData);
        apiResponse.setCode(0);
        writeJson(JSONUtils.toString(apiResponse),exchange);
    }

    /**
     * Appends nulls until the list reaches size and never shrinks it. It returns the same list so
     * callers can add to it straight away.
     */
    private static List<Integer> pad(List<Integer> values, int size) {
        while (values.size() < size) {
            values.add(null);
        }
        return values;
    }
}
