/*
 * Declares a single operation that ends the statement described by a KillSqlParam.
 */
package kd.bos.eye.api.dbmonitor.service;

import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;

/**
 * Ends a statement running on a monitored database.
 */
public interface SqlKiller {
    void kill(KillSqlParam param);
}
