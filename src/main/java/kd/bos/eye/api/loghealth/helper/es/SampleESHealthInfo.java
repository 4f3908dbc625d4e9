/*
 * Holds a single timestamped sum of node disks, so that readings taken apart in time can be
 * compared.
 */
package kd.bos.eye.api.loghealth.helper.es;

/**
 * One reading of an Elasticsearch cluster's disks, summed over its nodes, in kilobytes.
 */
public class SampleESHealthInfo {
    private String sampleTime;
    /**
     * Stored as a long sum, unlike the string figures of ESHealthInfo, so readings can be
     * subtracted directly.
     */
    private long diskIndices;
    private long diskAvail;
    private long diskTotal;

    public String getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(String sampleTime) {
        this.sampleTime = sampleTime;
    }

    public long getDiskIndices() {
        return diskIndices;
    }

    public void setDiskIndices(long diskIndices) {
        this.diskIndices = diskIndices;
    }

    public long getDiskAvail() {
        return diskAvail;
    }

    public void setDiskAvail(long diskAvail) {
        this.diskAvail = diskAvail;
    }

    public long getDiskTotal() {
        return diskTotal;
    }

    public void setDiskTotal(long diskTotal) {
        this.diskTotal = diskTotal;
    }
}
