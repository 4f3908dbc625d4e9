/*
 * Builds absolute redirect URLs for static monitor resources and sends them as 301 redirects
 * through ExchangeVueUtils.redirect. The request path is cut back to the given context, and the
 * context is swapped for the configured resource root, plus /flink for the flink variant. The
 * result is then prefixed with the client's context URL. That URL comes from the servlet exchange
 * when it carries one; otherwise it is looked up by tenant code, falling back to the first tenant
 * in the mc.tenant.ids system property.
 */
package kd.bos.eye.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;

import kd.bos.monitor.servletadapter.ServletExchangeImpl;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class ResourceHandlerUtils {
    private static final String RESOURCE_ROOT_PATH = "/kingdee/corelib/new-monitor-v1";
    /**
     * System property that overrides RESOURCE_ROOT_PATH.
     */
    private static final String RESOURCE_ROOT_PATH_KEY = "monitor.webapp.path";

    public static void resourceRedirect(HttpExchange exchange, String context) throws IOException {
        ExchangeVueUtils.redirect(exchange, getFullRedirectUrl(exchange, context,false));
    }

    public static void flinkResourceRedirect(HttpExchange exchange, String context) throws IOException {
        ExchangeVueUtils.redirect(exchange, getFullRedirectUrl(exchange, context,true));
    }

    private static String getFullRedirectUrl(HttpExchange exchange, String context,boolean isFlink) {
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int index = reqPath.indexOf(context);
        // Drops any text before the first occurrence of context. At index 0, or when context is
        // absent, the path stays as it is, and an absent context also skips the root replacement
        // below.
        if (index > 0) {
            reqPath = reqPath.substring(index);
        }
        String replaceStr = System.getProperty(RESOURCE_ROOT_PATH_KEY, RESOURCE_ROOT_PATH);
        if (isFlink){
            replaceStr = replaceStr + "/flink";
        }
        // The leading context is replaced by replaceStr. With context "/monitor", "/x/monitor/a.js"
        // becomes "/kingdee/corelib/new-monitor-v1/a.js".
        String newReqPath = reqPath.startsWith(context) ? replaceStr + reqPath.substring(context.length()) : reqPath;
        String tenantNumber = "";
        String clientFullContextPath = "";
        // Only servlet-backed exchanges supply a tenant code and the client's own context path;
        // for other exchanges both stay empty.
        if ((Object) exchange instanceof ServletExchangeImpl) {
            ServletExchangeImpl servletExchange = (ServletExchangeImpl) (Object) exchange;
            tenantNumber = servletExchange.getTenantCode();
            clientFullContextPath = servletExchange.getClientFullContextPath();
        }
        // 多租户没租户编码的兼容处理，取配置的第一个租户的租户编码
        if (StringUtils.isEmpty(tenantNumber)) {
            tenantNumber = getFirstTenantNumber();
        }
        // The client's context path wins over the tenant lookup.
        String domainContextUrl = StringUtils.isNotEmpty(clientFullContextPath) ? clientFullContextPath :
                UrlService.getDomainContextUrlByTenantCode(tenantNumber);

        // Removes one trailing slash, because newReqPath starts with '/' when it begins with the
        // root: "ctx/" plus "/a.js" becomes "ctx/a.js".
        if (domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl.substring(0, domainContextUrl.length() - 1);
        }

        return domainContextUrl + newReqPath;
    }

    private static String getFirstTenantNumber() {
        String tenantNumber = "";
        // Expects a JSON array of objects with a "tenantnumber" field. An unset or empty array leaves "".
        String ids = System.getProperty("mc.tenant.ids");
        JSONArray tenants = JSON.parseArray(ids);
        int size = tenants == null ? 0 : tenants.size();
        if (size >= 1) {
            // Only the first array entry is used; any other tenants are ignored.
            tenantNumber = tenants.getJSONObject(0).getString("tenantnumber");
        }
        return tenantNumber;
    }
}
