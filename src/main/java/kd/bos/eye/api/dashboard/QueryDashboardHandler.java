/*
 * Serves a POST request that lists monitoring dashboards, optionally filtered by a home flag and a
 * keyword, and answers with JSON. handle1 parses the body and builds a parameterised where clause
 * with its matching value list. It passes both to getHomeDashboards, which reads either the
 * regular or the cosmiceye dashboard table depending on the request origin. Results are translated
 * in place when the language bundle requires it. They are then serialised inside an ApiResponse
 * whose code is 0 on success, or -1 with the exception message on any failure.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.eye.api.dashboard.vo.QueryDashboardParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 大盘管理-查询大盘设计列表
 *
 **/
@PageAuthCheck
public class QueryDashboardHandler extends AbstractDashboardHandler {

	private static final Log log = LogFactory.getLog(QueryDashboardHandler.class);

	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	@Override
	protected void handle1(HttpExchange exchange) throws IOException {
		ApiResponse<Object> response = new ApiResponse<>();
		try {
			QueryDashboardParam queryParam = ExchangeVueUtils.parseJsonFromPost(exchange, QueryDashboardParam.class);
			boolean isFromCosmiceye = isFromCosmiceye(exchange);
			// 查询条件列表
			List<String> params = new ArrayList<>(2);
			List<Dashboard> retList;
			// A missing body, or one with neither home nor keyword, queries with an empty
			// condition, so every row of the chosen table is returned.
			if (queryParam == null ||
					(StringUtils.isEmpty(queryParam.getHome()) && StringUtils.isEmpty(queryParam.getKeyWord()))) {
				retList = getHomeDashboards("", isFromCosmiceye, params);
			} else {
				// 拼接sql
				StringBuilder condition = new StringBuilder(" where ");
				boolean hasHome = false;
				// 是否首页
				if (StringUtils.isNotEmpty(queryParam.getHome())) {
					// Placeholders and params must stay in the same order: with home "1" and
					// keyword "cpu" the clause becomes " where  fhome=? and  (ftitle like ? or
					// fremark like ?)" and params becomes ["1", "%cpu%", "%cpu%"].
					condition.append(" fhome=?");
					params.add(queryParam.getHome());
					hasHome = true;
				}
				// 名称
				if (StringUtils.isNotEmpty(queryParam.getKeyWord())) {
					// 大盘标题和大盘摘要
					String word = "%" + queryParam.getKeyWord() + "%";
					// The same wrapped keyword is bound twice, so a row matches when either its
					// title or its remark contains it as a substring.
					String val = " (ftitle like ? or fremark like ?)";
					params.add(word);
					params.add(word);
					// " and " is needed only when the home clause was already appended; otherwise
					// the keyword clause follows " where " directly.
					condition = hasHome ? condition.append(" and ").append(val) : condition.append(val);
				}
				retList = getHomeDashboards(condition.toString(), isFromCosmiceye, params);
			}
			// 多语言
			if (DashboardLangResBundle.isNeedTranslate()) {
				// Translation runs after the query and mutates the returned objects, so the JSON
				// carries the translated title, remark and layout instead of the stored text.
				for (Dashboard dashboard : retList) {
					dashboard.setTitle(DashboardLangResBundle.translate(dashboard.getTitle()));
					dashboard.setRemark(DashboardLangResBundle.translate(dashboard.getRemark()));
					String translate = DashboardLangResBundle.translateAll(dashboard.getLayout());
					dashboard.setLayout(translate);
				}
			}
			response.setCode(0);
			response.setData(retList);
			response.setMsg("success");
		} catch (Exception e) {
			log.error("Query dashboard error：", e);
			response.setCode(-1);
			response.setMsg(e.getMessage());
		}
		// The response is written once here, for both the success and the failure path.
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * 查询监控大盘
	 * @param condition 查询条件
	 * @param isFromCosmiceye 是否来源于cosmiceye
	 * @param params 查询参数
	 * @return 监控大盘信息
	 */
	private List<Dashboard> getHomeDashboards(String condition, boolean isFromCosmiceye, List<String> params) {
		// Cosmiceye requests read a separate table that has a level column instead of background
		// image and widgets.
		if (isFromCosmiceye) {
			return getHomeCosmiceyeDashboards(condition, params);
		}
		// 仪表盘信息
		DBRequest dbRequest = new DBRequest();
		// The condition is appended with no separating space because every non-empty condition
		// starts with " where ".
		String querySql = "select fid,ftitle,fbgimg,flayout,fwidgets,fhome,fremark,fcreated,fupdated,fstyle from t_monitor_dashboard" + condition;
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, params));
		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
		List<Dashboard> retList = new ArrayList<>(result.size());
		for (Result row : result) {
			Dashboard dashboard = new Dashboard();
			dashboard.setId(row.getString("fid"));
			dashboard.setTitle(row.getString("ftitle"));
			dashboard.setBgImg(row.getString("fbgimg"));
			dashboard.setLayout(row.getString("flayout"));
			dashboard.setWidgets(row.getString("fwidgets"));
			// Only the string "1" maps to true; any other value, including null, makes the
			// dashboard non-home.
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
	 * 查询cosmiceye监控大盘
	 * @param condition 查询条件
	 * @param params 查询参数
	 * @return 监控大盘信息
	 */
	private List<Dashboard> getHomeCosmiceyeDashboards(String condition, List<String> params) {
		// 仪表盘信息
		DBRequest dbRequest = new DBRequest();
		String querySql = "select fid,ftitle,flevel,flayout,fhome,fremark,fcreated,fupdated,fstyle from t_monitor_cosmiceye_dashboard " + condition;
		dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, params));
		List<Result> result = MetadataFactory.getStatement().executeQuery(dbRequest);
		List<Dashboard> retList = new ArrayList<>(result.size());
		for (Result row : result) {
			Dashboard dashboard = new Dashboard();
			dashboard.setId(row.getString("fid"));
			dashboard.setTitle(row.getString("ftitle"));
			// Level is filled only on this path; bgImg and widgets stay unset for cosmiceye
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
