/*
 * Extends MonitorDB, so one object carries both the connection details and the session to end.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * The session to end: id, pid (MySQL, PostgreSQL) or sid and serial_ (Oracle).
 */
public class KillSqlParam extends MonitorDB {
    /**
     * Declares its own id with getId and setId, which override MonitorDB's. getId on this object
     * therefore returns this session id, not a saved-instance id.
     */
    private String id;
    private String pid;
    private String sid;
    private String serial_;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSerial_() {
        return serial_;
    }

    public void setSerial_(String serial_) {
        this.serial_ = serial_;
    }
}
