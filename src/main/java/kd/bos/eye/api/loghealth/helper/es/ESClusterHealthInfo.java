/*
 * Collects the per-node disk readings of one Elasticsearch cluster, together with the address that
 * was used to reach it.
 */
package kd.bos.eye.api.loghealth.helper.es;

import java.util.ArrayList;
import java.util.List;

/**
 * The disks of an Elasticsearch cluster's nodes; the list stays empty when they could not be read.
 */
public class ESClusterHealthInfo {
    private String url;
    /**
     * Starts empty rather than null, so ESHealthCheckHandler can loop over it and test isEmpty
     * directly. An instance that is never filled reports "No Elasticsearch node answered".
     */
    private List<ESHealthInfo> esHealthInfoList = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<ESHealthInfo> getEsHealthInfoList() {
        return esHealthInfoList;
    }

    public void setEsHealthInfoList(List<ESHealthInfo> esHealthInfoList) {
        this.esHealthInfoList = esHealthInfoList;
    }
}
