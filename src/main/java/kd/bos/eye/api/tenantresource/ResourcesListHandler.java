/*
 * Queries the configured metrics storage for tenant samples, with the posted body as the query,
 * and answers the distinct resource names found among them.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

/**
 * The names of the resource queues that have tenant samples, sorted. The body holds the query of
 * Storage.queryTenantMetrics (time range, appName, ip).
 */
public class ResourcesListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        // The storage type comes from apm.gov.invoke.report.storage.type, Elasticsearch when
        // unset. Each row is read as a map, rows without resourceName are dropped, and the rest
        // are turned into strings, de-duplicated and sorted, so ["b","a","b"] gives ["a","b"].
        List<String> resources = StorageFactory.getStorage(StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type",
                StorageType.ELASTICSEARCH.value()))).queryTenantMetrics(params).stream()
                .map(row -> ((Map<?, ?>) row).get("resourceName")).filter(Objects::nonNull).map(String::valueOf)
                .distinct().sorted().collect(Collectors.toList());
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setCode(0);
        apiResponse.setData(resources);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }
}
