/*
 * Handles a POST request that adds or removes a link between an owner and a dashboard, in either
 * the regular or the cosmiceye relation table. handle1 checks that owner and dashboard id are
 * present. A type of 1 then inserts a relation row with a generated id, and any other type deletes
 * matching rows; each branch is followed by an operation log entry. The result is returned as JSON
 * with code 0 or -1.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.DashboardRelation;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 大盘管理-保存大盘关联关系
 *
 **/
@PageAuthCheck
public class SaveDashboardRelationHandler extends AbstractDashboardHandler {

	private static final Log log = LogFactory.getLog(SaveDashboardRelationHandler.class);

	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	@Override
	protected void handle1(HttpExchange exchange) throws IOException {
		DashboardRelation body = ExchangeVueUtils.parseJsonFromPost(exchange, DashboardRelation.class);
		ApiResponse<Object> response = new ApiResponse<>();
		try {
			// A missing field writes its own error response and returns, so the final writeJson
			// runs only once.
			if (body == null ||
					StringUtils.isEmpty(body.getOwner()) || StringUtils.isEmpty(body.getDashboardId())) {
				response.setCode(-1);
				response.setMsg("error: The parameter is missing");
				writeJson(JSONUtils.toString(response), exchange);
				return;
			}
			boolean isFromCosmiceye = isFromCosmiceye(exchange);
			// Only 1 adds a relation; 0 or any other value removes it.
			if (1 == body.getType()) {
				saveDashboardRelation(body, isFromCosmiceye);
				OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_7", "新增大盘关联关系"));
			} else {
				deleteDashboardRelation(body.getOwner(), body.getDashboardId(), isFromCosmiceye);
				OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("DashboardHandler_1", "监控大盘"), LangRes.get("DashboardHandler_8", "删除大盘关联关系"));
			}
			response.setCode(0);
			response.setMsg("success");
		} catch (Exception e) {
			log.error("Save dashboard relation error:", e);
			response.setCode(-1);
			response.setMsg("Exception:" + e.getMessage());
		}
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * 保存大盘关联关系信息
	 * @param relation 需要保存的大盘关联关系信息
	 * @param isFromCosmiceye 是否来源于cosmiceye
	 */
	private void saveDashboardRelation(DashboardRelation relation, boolean isFromCosmiceye) {
		// The table name is one of two fixed literals chosen by request origin; the request fields
		// reach the SQL only as bound values.
		String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation"
				: "t_monitor_dashboard_relation";
		// 大盘关联的ID
		relation.setId(DB.genStringId(tableName));
		List<Object> paramList = new ArrayList<>(4);
		paramList.add(relation.getId());
		paramList.add(relation.getOwner());
		paramList.add(relation.getDashboardId());
		paramList.add(relation.getSort());
		// 新增
		String sql = String.format("insert into %s values(?,?,?,?)", tableName);
		DBRequest dbRequest = new DBRequest();
		dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
		MetadataFactory.getStatement().executeInsert(dbRequest);
	}

	/**
	 * Removes every row for the given owner and dashboard pair, so duplicates are all deleted
	 * together. A pair that does not exist changes nothing, and the request still reports success.
	 */
	private void deleteDashboardRelation(String owner, String dashboardId, boolean isFromCosmiceye) {
		String tableName = isFromCosmiceye ? "t_monitor_cosmiceye_relation"
				: "t_monitor_dashboard_relation";
		List<Object> paramList = new ArrayList<>(2);
		paramList.add(owner);
		paramList.add(dashboardId);
		// 删除
		DBRequest dbRequest = new DBRequest();
		String sql = String.format("delete from %s where fowner=? and fdashboard=?", tableName);
		dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
		MetadataFactory.getStatement().executeUpdate(dbRequest);
	}
}
