/*
 * Helpers for the operation log. One tells whether logging is switched on, read from the custom
 * config on each call. The other tells which client address to record for a request.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.util.StringUtils;

public class OpLogUtil {

    /**
     * The custom config monitor.oplog.enable (true unless set otherwise).
     */
    public static boolean isEnableOpLog() {
        // Boolean.parseBoolean is true only for "true" in any case, so any other value, such as
        // "yes", turns logging off.
        return Boolean.parseBoolean(ConfigDbHelper.getValueByKey("monitor.oplog.enable", "true"));
    }

    /**
     * The client's address: the first of X-Forwarded-For when a proxy set it, else the peer's.
     */
    public static String getRemoteHost(HttpExchange exchange) {
        String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        if (StringUtils.isNotEmpty(forwarded)) {
            // The header lists the client first and each proxy after it, so "a, b" gives a; the
            // header is used as sent.
            return forwarded.split(",")[0].trim();
        }
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
