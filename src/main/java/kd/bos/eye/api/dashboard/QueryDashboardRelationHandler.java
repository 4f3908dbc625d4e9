/*
 * Serves a POST request that returns the dashboards linked to an owner, reading either the regular
 * or the cosmiceye tables depending on the request origin. handle1 validates the owner.
 * getDashboardByRelation then looks up the linked dashboard ids through getDashboardsRelation and
 * loads those rows with a second query whose IN list has one placeholder per id. When the language
 * bundle requires it, translated titles, remarks and layouts replace the stored ones. The list is
 * returned inside an ApiResponse with code 0, or code -1 with a message when validation or any
 * step fails.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.ParameterCheckUtil;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 大盘管理-查询大盘关联关系
 *
 **/
@PageAuthCheck
public class QueryDashboardRelationHandler extends AbstractDashboardHandler {

	private static final Log log = LogFactory.getLog(QueryDashboardRelationHandler.class);

	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	@Override
	protected void handle1(HttpExchange exchange) throws IOException {
		ApiResponse<Object> response = new ApiResponse<>();
		try {
			DashboardRelation queryParam = ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);
			// Each validation failure writes its own response and returns, so the final writeJson
			// is not reached a second time.
			if (queryParam == null || StringUtils.isEmpty(queryParam.getOwner())) {
				response.setCode(-1);
				response.setMsg("Fail:The parameter is missing");
				writeJson(JSONUtils.toString(response), exchange);
				return;
			}
			// A non-empty owner also goes through the injection check; a true result rejects the
			// request before any query runs.
			if (ParameterCheckUtil.checkSqlInjection(queryParam.getOwner())) {
				response.setCode(-1);
				response.setMsg("Error: Invalid Parameter");
				writeJson(JSONUtils.toString(response), exchange);
				return;
			}
			List<Dashboard> retList = getDashboardByRelation(queryParam.getOwner(), isFromCosmiceye(exchange));
			// 多语言
			if (DashboardLangResBundle.isNeedTranslate()) {
				for (Dashboard dashboard : retList) {
					dashboard.setTitle(DashboardLangResBundle.translate(dashboard.getTitle()));
					dashboard.setRemark(DashboardLangResBundle.translate(dashboard.getRemark()));
					String translate = DashboardLangResBundle.translateAll(dashboard.getLayout());
					dashboard.setLayout(translate);
				}
			}
			response.setData(retList);
			response.setCode(0);
			response.setMsg("success");
		} catch (Exception e) {
			log.error("Query dashboard error：", e);
			response.setCode(-1);
			response.setMsg(e.getMessage());
		}
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * 根据DashboardRelation中的信息查询所有符合条件的dashboardid
	 * @param owner 关联拥有者
	 * @param isFromCosmiceye 是否来源于cosmiceye
	 * @return 监控大盘关联关系的id列表
	 */
	private List<String> getDashboardsRelation(String owner, boolean isFromCosmiceye) {
		// The table name is one of two fixed literals, so only the owner reaches the SQL, and it
		// does so as a bound value.
		String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation"
				: "t_monitor_dashboard_relation";
		// 查询关联id
		DBRequest dbRequest = new DBRequest();
		String querySql = String.format("select fdashboard from %s where fowner =? ", tableName);
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(owner);
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, paramList));
		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
		List<String> retList = new ArrayList<>(result.size());
		// Each relation row contributes one id, in the order the database returns them; an owner
		// with no rows yields an empty list.
		for (Result row : result) {
			retList.add(row.getString("fdashboard"));
		}
		return retList;
	}

	/**
	 * 根据DashboardRelation中的信息查询所有符合条件的大盘
	 * @param owner 关联拥有者
	 * @param isFromCosmiceye 是否来源于cosmiceye
	 * @return 监控大盘信息
	 */
	private List<Dashboard> getDashboardByRelation(String owner, boolean isFromCosmiceye) {
		// Cosmiceye lookups run the same two-step query against the cosmiceye relation and
		// dashboard tables.
		if (isFromCosmiceye) {
			return getCosmiceyeDashboardByRelation(owner);
		}
		List<String> idList = getDashboardsRelation(owner, false);
		// 无关联大盘时 in () 不是合法的sql
		if (idList.isEmpty()) {
			return new ArrayList<>();
		}
		// One "?" per id, joined by commas: ids [a, b, c] give "?,?,?", and idList is then bound
		// in that same order.
		String placeholder = idList.stream().map(id -> "?").collect(Collectors.joining(","));
		// 查询对应大盘
		DBRequest dbRequest = new DBRequest();
		String querySql = "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,fupdated,fstyle"
				+ " from t_monitor_dashboard where fid in ("
				+ placeholder + ")";
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, idList));
		// Result order follows the database, not idList. An id with no matching dashboard row is
		// simply absent, and an id repeated in idList still yields its dashboard once.
		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
		List<Dashboard> retList = new ArrayList<>(result.size());
		for (Result row : result) {
			Dashboard dashboard = new Dashboard();
			dashboard.setId(row.getString("fid"));
			dashboard.setTitle(row.getString("ftitle"));
			dashboard.setBgImg(row.getString("fbgimg"));
			dashboard.setLayout(row.getString("flayout"));
			dashboard.setWidgets(row.getString("fwidgets"));
			// Only the string "1" marks a home dashboard; null or any other value gives false.
			boolean home = "1".equals(row.getString("fhome"));
			dashboard.setHome(home);
			dashboard.setRemark(row.getString("fremark"));
			dashboard.setCreated(row.getString("fcreated"));
			dashboard.setUpdated(row.getString("fupdated"));
			dashboard.setDashboardStyle(row.getString("fstyle"));
			retList.add(dashboard);
		}
		return retList;
	}

	/**
	 * 根据DashboardRelation中的信息查询所有符合条件的cosmiceye大盘
	 * @param owner 关联拥有者
	 * @return 监控大盘信息
	 */
	private List<Dashboard> getCosmiceyeDashboardByRelation(String owner) {
		List<String> idList = getDashboardsRelation(owner, true);
		// 无关联大盘时 in () 不是合法的sql
		if (idList.isEmpty()) {
			return new ArrayList<>();
		}
		String placeholder = idList.stream().map(id -> "?").collect(Collectors.joining(","));
		// 查询对应大盘
		DBRequest dbRequest = new DBRequest();
		String querySql = "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,fstyle"
				+ " from t_monitor_cosmiceye_dashboard where fid in ("
				+ placeholder + ")";
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, idList));
		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
		List<Dashboard> retList = new ArrayList<>(result.size());
		for (Result row : result) {
			Dashboard dashboard = new Dashboard();
			dashboard.setId(row.getString("fid"));
			dashboard.setTitle(row.getString("ftitle"));
			// Level takes the place of bgImg and widgets, which stay unset on cosmiceye
			// dashboards.
			dashboard.setLevel(row.getString("flevel"));
			dashboard.setLayout(row.getString("flayout"));
			boolean home = "1".equals(row.getString("fhome"));
			dashboard.setHome(home);
			dashboard.setRemark(row.getString("fremark"));
			dashboard.setCreated(row.getString("fcreated"));
			dashboard.setUpdated(row.getString("fupdated"));
			dashboard.setDashboardStyle(row.getString("fstyle"));
			retList.add(dashboard);
		}
		return retList;
	}
}
