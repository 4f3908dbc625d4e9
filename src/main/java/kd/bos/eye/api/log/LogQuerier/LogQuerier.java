package kd.bos.eye.api.log.LogQuerier;

import java.util.List;

import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;

/**
 * Implementations run a request's query JSON against the given data sources. query returns a String,
 * and count returns an int.
 */
public interface LogQuerier {

	String query(LogQueryRequest queryRequest, String queryJson, List<LogDataSourceInfo> dataSourceInfos) throws Exception;
	int count(LogQueryRequest queryRequest, String queryJson, List<LogDataSourceInfo> dataSourceInfos) throws Exception;

}
