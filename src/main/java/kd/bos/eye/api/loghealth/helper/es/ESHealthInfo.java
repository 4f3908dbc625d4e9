/*
 * Holds one node's disk figures exactly as read, as strings. Every figure must parse as a long
 * before it can be compared.
 */
package kd.bos.eye.api.loghealth.helper.es;

/**
 * The disk of one Elasticsearch node, in kilobytes: used by indices, available and in all.
 */
public class ESHealthInfo {
    private String ip;
    private String diskIndices;
    private String diskAvail;
    /**
     * ESHealthCheckHandler computes used as total minus available. With total 1000 and avail 150,
     * used is 850, which is 85%. A non-numeric value throws NumberFormatException, and that
     * handler catches it.
     */
    private String diskTotal;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDiskIndices() {
        return diskIndices;
    }

    public void setDiskIndices(String diskIndices) {
        this.diskIndices = diskIndices;
    }

    public String getDiskAvail() {
        return diskAvail;
    }

    public void setDiskAvail(String diskAvail) {
        this.diskAvail = diskAvail;
    }

    public String getDiskTotal() {
        return diskTotal;
    }

    public void setDiskTotal(String diskTotal) {
        this.diskTotal = diskTotal;
    }
}
