/*
 * Picks the metrics query backend on each call, returning a new ClickHouse implementation when
 * ClickhouseQueryHelper.isFromCK() is true and a new Elasticsearch implementation otherwise, both
 * typed as IQueryEsDao.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.impl.IQueryCKDaoImpl;
import kd.bos.eye.api.dashboard.metrics.impl.IQueryEsDaoImpl;

/**
 * 查询数据访问对象工厂类：按配置返回 ClickHouse 或 ES 的查询实现
 */
public class IQueryDaoImplFactory {

    public static IQueryEsDao getQueryDaoImpl() {
        if (ClickhouseQueryHelper.isFromCK()) {
            return new IQueryCKDaoImpl();
        }
        return new IQueryEsDaoImpl();
    }
}
