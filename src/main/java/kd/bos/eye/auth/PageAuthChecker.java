/*
 * Decides whether a monitor API request may proceed, based on the page it claims to come from.
 * Handler classes annotated with PageAuthCheck register their context path and comma-separated
 * ignore list into a shared static map. checkPageAuth(HttpExchange) normalizes the request path,
 * reads the X-Page-Source header and gets the API's permission ids from EyeAuther. A request
 * passes when the property switch is off, when nothing is registered, or when its path is under no
 * registered context or is ignored. Otherwise the page source must match one of the permission
 * ids. Handlers must be registered before checks for the gate to apply.
 */
package kd.bos.eye.auth;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 页面的校验
 *
 */
public class PageAuthChecker {
    private static Map<String, String> pageAuthMap = new HashMap<>(16);

    private static final String MONITOR_PAGE_AUTH_ENABLE = "monitor.page.auth.enable";

    public static final String PAGE_SOURCE_HEADER_NAME = "X-Page-Source";

    /**
     * 注册一个页面handler
     */
    public static boolean registerHandler(String contextPath, Class<?> handlerClass) {
        // Only the class-level annotation is read here. For a duplicate path or an unannotated
        // class this returns false and leaves the first registration in place.
        if (handlerClass.isAnnotationPresent(PageAuthCheck.class) && (!pageAuthMap.containsKey(contextPath))) {
            PageAuthCheck pageAuthCheck = handlerClass.getAnnotation(PageAuthCheck.class);
            pageAuthMap.put(contextPath, pageAuthCheck.ignore());
            return true;
        }
        return false;
    }

    /**
     * 判断权限校验功能是否开启
     * 默认关闭
     */
    public static boolean isPageAuthEnable() {
        // The property is read on every call, so changing it takes effect at once; if it is absent
        // or not "true" (any case), the check is off.
        return Boolean.parseBoolean(System.getProperty(MONITOR_PAGE_AUTH_ENABLE, Boolean.FALSE.toString()));
    }

    /**
     * 获取http header中的数据来源
     */
    public static String getPageSource(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst(PAGE_SOURCE_HEADER_NAME);
    }

    /**
     * 检查页面是否有权限请求，针对页面的接口校验
     *
     * @param apiUri         api资源路径
     * @param pageSource     页面来源
     * @param userPermission the pages (permission ids) the api belongs to, comma-separated
     */
    public static boolean checkPageAuth(String apiUri, String pageSource, String userPermission) {
        if (!isPageAuthEnable() || pageAuthMap.isEmpty()) {
            return true;
        }
        if (!isNeedAuth(apiUri)) {
            return true;
        }
        // This runs after isNeedAuth, so paths that need no auth pass even without the header or a
        // permission point.
        if (StringUtils.isEmpty(apiUri) || StringUtils.isEmpty(pageSource) || StringUtils.isEmpty(userPermission)) {
            return false;
        }
        // Example: with permissions "a,B" and page source "b", "B" matches ignoring case, giving
        // true. Entries are not trimmed, so "a, b" would not match "b".
        return Arrays.stream(userPermission.split(",")).anyMatch(permission -> {
                    return pageSource.equalsIgnoreCase(permission);
                }
        );
    }

    /**
     * 检查页面是否有权限请求，针对页面的接口校验
     */
    public static boolean checkPageAuth(HttpExchange exchange) {
        String apiUri = extractedUri(exchange.getRequestURI().getPath());
        String pageSource = getPageSource(exchange);
        return checkPageAuth(apiUri, pageSource, EyeAuther.getPermissionPoint(apiUri));
    }

    /**
     * Example: "/ctx/monitor/api/x/?q=1" becomes "/monitor/api/x/?q=1", then "/monitor/api/x/",
     * then "/monitor/api/x". Only one trailing slash is removed.
     */
    private static String extractedUri(String apiUri) {
        if (!apiUri.startsWith("/monitor")) {
            if (apiUri.contains("/monitor")) {
                apiUri = apiUri.substring(apiUri.indexOf("/monitor"));
            }
        }

        if (apiUri.contains("?")) {
            apiUri = apiUri.substring(0, apiUri.indexOf("?"));
        }

        if (apiUri.endsWith("/")) {
            apiUri = apiUri.substring(0, apiUri.length() - 1);
        }
        return apiUri;
    }

    /**
     * 检测该url是否需要校验权限
     */
    private static boolean isNeedAuth(String api) {
        if (pageAuthMap.containsKey(api)) {
            return true;
        }

        for (Map.Entry<String, String> entry : pageAuthMap.entrySet()) {
            String context = entry.getKey();
            String rp = context.replace("/*", "");
            if (api.startsWith(rp)) {
                String ignoreUri = entry.getValue();
                // 请求路径即上下文根路径时没有后缀
                String suffix = api.length() > rp.length() ? api.substring(rp.length() + 1) : "";
                List<String> ignores = ignoreUri == null ? Collections.emptyList() : Arrays.asList(ignoreUri.split(","));
                if (ignores.contains(api) || (!suffix.isEmpty() && ignores.contains(suffix))) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
