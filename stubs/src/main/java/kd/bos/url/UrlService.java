package kd.bos.url;

/**
 * Stand-in for the host's kd.bos.url.UrlService: the web app's base URL, from the setting
 * "domain.contextUrl" (the same for every tenant here).
 */
public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.contextUrl", "");
    }
}
