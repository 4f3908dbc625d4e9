/*
 * Plain holder that IArmorDataImpl fills from a widget request and the armor DAO reads. start and
 * end bound the query and choose its daily indices; a null or empty appName, instanceId or ip
 * leaves that filter out.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The window and filters of an armor link data query.
 */
public class ArmorCondition {

    private String appName;

    private String instanceId;

    private String ip;

    private Date start;

    private Date end;

    /**
     * Reads a time of the dashboard, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
     */
    public Date stringToDate(String time) throws ParseException {
        // A new formatter is built per call because SimpleDateFormat keeps mutable parse state.
        // The trailing Z is matched as a literal, so the zone comes from setTimeZone and not from
        // the text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
