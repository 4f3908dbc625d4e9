/*
 * Reuses TempTableHandler's listing and changes only which table names count, reading the prefix
 * from a system property each time it is asked.
 */
package kd.bos.eye.api.pktemptable;

import kd.bos.eye.api.temptable.TempTableHandler;

/**
 * The primary-key temporary tables that KSQL keeps in each database of this node's data
 * sources: the tables whose names start with the setting monitor.pktemptable.prefix ("tpk_").
 */
public class PKTempTableHandler extends TempTableHandler {

    @Override
    protected String tablePrefix() {
        return System.getProperty("monitor.pktemptable.prefix", "tpk_");
    }
}
