package kd.bos.government.metadata;

/**
 * Stand-in for the host's kd.bos.government.metadata.MetadataFactory: statements on the monitor's
 * storage database.
 */
public class MetadataFactory {
    private static final MetadataStatement STATEMENT = new MetadataStatement();

    public static MetadataStatement getStatement() {
        return STATEMENT;
    }
}
