package kd.bos.eye.api.logexport.logdatasource;

import java.util.List;

import kd.bos.eye.api.logexport.LogDataRow;

/**
 * 日志导出数据源
 */
public interface ILogExporter {
    /**
     * 查询下一批数据
     */
    List<LogDataRow> nextBatch() throws Exception;

    /**
     * 释放数据源占用的资源
     */
    void close();
}
