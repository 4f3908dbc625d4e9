package kd.bos.ksql;

import kd.bos.db.DBType;

/**
 * Stand-in for the host's kd.bos.ksql.DbType: the name of a database type code.
 */
public class DbType {

    public static String getName(int dbType) {
        return DBType.valueOf(dbType).name();
    }
}
