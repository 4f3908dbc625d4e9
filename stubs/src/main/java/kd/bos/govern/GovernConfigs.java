package kd.bos.govern;

/**
 * Stand-in for the host's kd.bos.govern.GovernConfigs: the governance switches, read from the
 * settings gov.breaker.enable (off unless set) and gov.trace.enable (on unless set).
 */
public class GovernConfigs {

    public static boolean getBreakerEnable() {
        return Boolean.parseBoolean(System.getProperty("gov.breaker.enable", "false"));
    }

    public static boolean getTraceEnable() {
        return Boolean.parseBoolean(System.getProperty("gov.trace.enable", "true"));
    }
}
