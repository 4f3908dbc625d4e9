package kd.bos.id;

import kd.bos.db.DB;

/**
 * Stand-in for the host's kd.bos.id.ID: unique long ids (the same generator as DB).
 */
public class ID {

    public static long genLongId() {
        return DB.genLongId(null);
    }
}
