/*
 * Queries behind the armor widgets, all taking the window and filters of an ArmorCondition. The
 * list methods give per-minute points for series charts, and the Double methods give one value for
 * the number widgets.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;

/**
 * Queries of the armor link data (requests and their response times) in a time window.
 */
public interface IQueryEsDao {

    /**
     * The average response time per minute.
     */
    List<AverageRt> queryAvgRt(ArmorCondition condition);

    /**
     * The requests per minute.
     */
    List<Throughput> queryThroughput(ArmorCondition condition);

    /**
     * The requests of the whole window.
     */
    Double queryTotalRequest(ArmorCondition condition);

    /**
     * The summed response time (ms) of the requests.
     */
    Double queryTotalRt(ArmorCondition condition);

    /**
     * The average response time (ms) of a request.
     */
    Double queryAvgRtVal(ArmorCondition condition);

    /**
     * The requests per second.
     */
    Double queryThroughputVal(ArmorCondition condition);
}
