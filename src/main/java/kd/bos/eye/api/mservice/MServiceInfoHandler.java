/*
 * Filters the service list from ServiceInfoFactory down to the instances whose app name equals the
 * appName parameter. It returns them as data, in list order.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;

/**
 * 聚合查询: the instances of one microservice (parameter appName): host, port, instance id and
 * app ids.
 */
public class MServiceInfoHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, ?> params = ExchangeVueUtils.parseParameters(exchange);
        Object appName = params.get("appName");
        // Compared through String.valueOf, so a missing appName is matched as the text "null". A
        // name that matches nothing gives an empty list with code 0, not an error.
        List<ServiceInfo> instances = ServiceInfoFactory.get().getServiceList().stream()
                .filter(service -> String.valueOf(appName).equals(service.getAppName()))
                .collect(Collectors.toList());
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(instances);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
