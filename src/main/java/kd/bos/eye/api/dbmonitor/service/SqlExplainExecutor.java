/*
 * Declares a single operation that takes an ExplainParam and returns the statement's explain plan
 * as a JSONArray.
 */
package kd.bos.eye.api.dbmonitor.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.eye.api.dbmonitor.entity.vo.ExplainParam;

/**
 * Explains a statement on a monitored database.
 */
public interface SqlExplainExecutor {
    JSONArray explain(ExplainParam param);
}
