/*
 * Maps between the two governance switch keys and this body's fields. conversionKey turns a stored
 * key into its field name, and objToMap turns a body back into key-value pairs that hold only the
 * switches it sets.
 */
package kd.bos.eye.api.config.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of /eye/config/governConfig: one field per governance switch (requestType 2 saves).
 */
public class GovConfigInfo {
    private static final String BREAKER_KEY = "gov.breaker.enable";
    private static final String TRACE_KEY = "gov.trace.enable";

    private int requestType;
    /**
     * Values are strings, kept as sent.
     */
    private String breakerEnable;
    private String traceEnable;

    /**
     * The field name of a switch key, or null for a key that is no switch.
     */
    public static String conversionKey(String govKey) {
        // For example, gov.breaker.enable gives breakerEnable, and an unknown or null key gives
        // null.
        if (BREAKER_KEY.equals(govKey)) {
            return "breakerEnable";
        }
        if (TRACE_KEY.equals(govKey)) {
            return "traceEnable";
        }
        return null;
    }

    /**
     * The switches the request sets, by switch key.
     */
    public static Map<String, String> objToMap(GovConfigInfo info) {
        // The LinkedHashMap keeps breaker before trace. Null fields are left out, so a body that
        // sets only traceEnable yields one entry.
        Map<String, String> map = new LinkedHashMap<>(2);
        if (info.breakerEnable != null) {
            map.put(BREAKER_KEY, info.breakerEnable);
        }
        if (info.traceEnable != null) {
            map.put(TRACE_KEY, info.traceEnable);
        }
        return map;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getBreakerEnable() {
        return breakerEnable;
    }

    public void setBreakerEnable(String breakerEnable) {
        this.breakerEnable = breakerEnable;
    }

    public String getTraceEnable() {
        return traceEnable;
    }

    public void setTraceEnable(String traceEnable) {
        this.traceEnable = traceEnable;
    }
}
