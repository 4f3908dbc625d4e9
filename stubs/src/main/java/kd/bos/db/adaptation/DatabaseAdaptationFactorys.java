package kd.bos.db.adaptation;

import java.util.Locale;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;

/**
 * Stand-in for the host's kd.bos.db.adaptation.DatabaseAdaptationFactorys: builds the KSQL
 * connection URL of a database, "jdbc:kdsql:&lt;driver&gt;:dbtype=&lt;type&gt;:schema=&lt;schema&gt;:instance=&lt;instance&gt;://&lt;ip&gt;:&lt;port&gt;/&lt;instance&gt;",
 * which kd.bos.ksql.shell.KDDriverUtil connects to.
 */
public class DatabaseAdaptationFactorys {
    private static final DatabaseAdaptationFactorys FACTORY = new DatabaseAdaptationFactorys();

    public static DatabaseAdaptationFactorys getFactory() {
        return FACTORY;
    }

    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        return new DataSourceURLCreator(dbType);
    }

    /**
     * Builds KSQL URLs for one database type.
     */
    public static class DataSourceURLCreator {
        private final DBType dbType;

        DataSourceURLCreator(DBType dbType) {
            this.dbType = dbType;
        }

        public String createKsqlConnectionURL(DBConfig config) {
            String type = dbType.name().toLowerCase(Locale.ENGLISH);
            String schema = config.getSchema() == null ? "" : config.getSchema();
            return "jdbc:kdsql:" + type + ":dbtype=" + type + ":schema=" + schema + ":instance=" + config.getInstance()
                    + "://" + config.getIp() + ":" + config.getPort() + "/" + config.getInstance();
        }
    }
}
