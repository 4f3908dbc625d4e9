/*
 * Runs a posted metrics query by looking up the IMetricsData extension registered under the
 * requested metric name and returns its chart data as JSON. The static block registers the
 * extensions once, when the class loads, before any request is handled.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

@PageAuthCheck
public class QueryMetricsHandler extends AbstractHttpHandler {

    static {
        MetricsDataExtensions.register();
    }

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        // Parsing sits outside the try, so a malformed body propagates out of handle0 instead of
        // producing the error response below.
        BaseQueryParameter param = ExchangeVueUtils.parseJsonFromPost(httpExchange, BaseQueryParameter.class);
        ApiResponse<Object> apiResponse = new ApiResponse<>();

        try {
            IMetricsData iMetricsData = ExtensionFactory.getExtensionFacotry(IMetricsData.class)
                    .getExtension(param.getMetrics());
            BaseChartData data = iMetricsData.query(param);
            apiResponse.setCode(0);
            apiResponse.setMsg("success");
            apiResponse.setData(data);
        } catch (Exception e) {
            apiResponse.setCode(0);
            apiResponse.setData(new BaseChartData());
            apiResponse.setMsg("query error:" + e.getMessage());
        }

        writeJson(JSONUtils.toString(apiResponse), httpExchange);


    }


}
