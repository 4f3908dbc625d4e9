package kd.bos.government.storage.impl.clickhouse;

/**
 * Stand-in for the host's kd.bos.government.storage.impl.clickhouse.ClickhouseRepository: the
 * governance storage on ClickHouse, which does not run here; the program only locks on the class
 * while it reads the ClickHouse settings.
 */
public class ClickhouseRepository {
}
