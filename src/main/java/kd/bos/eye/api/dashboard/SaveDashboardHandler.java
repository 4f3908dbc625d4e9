/*
 * Handles a POST request that creates or updates a monitoring dashboard. handle1 parses the body
 * into a Dashboard and escapes HTML-sensitive characters in its title and remark with cleanXss. It
 * then passes the dashboard to saveDashboard, which routes cosmiceye requests to their own table
 * and otherwise inserts into or updates the regular table. A non-empty id means update; an empty
 * id gets a generated one and a new row. The outcome is written as JSON with code 0, or -1 and the
 * exception text.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.eye.api.dashboard.vo.Dashboard;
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
 * 大盘管理-保存大盘
 *
 **/
@PageAuthCheck
public class SaveDashboardHandler extends AbstractDashboardHandler {

	private static final Log log = LogFactory.getLog(SaveDashboardHandler.class);

	private static final OpLogger OPLOGGER = OpLogManager.getLogger();

	@Override
	protected void handle1(HttpExchange exchange) throws IOException {
		Dashboard body = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);
		ApiResponse<Object> response = new ApiResponse<>();
		try {
			// Escaping happens before storage, so the stored and later queried title and remark
			// hold the entity-encoded text.
			body.setTitle(cleanXss(body.getTitle()));
			body.setRemark(cleanXss(body.getRemark()));
			isFromCosmiceye(exchange);
			saveDashboard(body, isFromCosmiceye(exchange), exchange);
			response.setCode(0);
			response.setMsg("success");
		} catch (Exception e) {
			log.error("Save dashboard error:", e);
			response.setCode(-1);
			response.setMsg("Exception:" + e.getMessage());
		}
		writeJson(JSONUtils.toString(response), exchange);
	}

	/**
	 * 保存大盘
	 * @param dashboard 需要保存的大盘信息
	 * @param isFromCosmiceye 是否来源于cosmiceye
	 */
	private void saveDashboard(Dashboard dashboard, boolean isFromCosmiceye, HttpExchange exchange) {
		if (isFromCosmiceye) {
			saveCosmiceyeDashboard(dashboard);
			return;
		}
		// Null image and title are stored as empty strings on the regular path only; the cosmiceye
		// path stores them as given.
		String bgImg = dashboard.getBgImg() == null ? "" : dashboard.getBgImg();
		String title = dashboard.getTitle() == null ? "" : dashboard.getTitle();
		dashboard.setBgImg(bgImg);
		dashboard.setTitle(title);

		// Any non-empty id is treated as an existing row; updateDashboard does not insert a row
		// when none has that id.
		if (StringUtils.isNotEmpty(dashboard.getId())) {
			// 更新
			updateDashboard(dashboard);
			// Operation log entries are written only for regular dashboards, and only after the
			// database call returns; an exception from that call skips the log.
			OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DashboardHandler_1", "监控大盘"),
					LangRes.get("DashboardHandler_5", "修改监控大盘"));
			return;
		}
		// 新增
		dashboard.setId(DB.genStringId("t_monitor_dashboard"));
		List<Object> paramList = new ArrayList<>(9);
		paramList.add(dashboard.getId());
		paramList.add(dashboard.getTitle());
		paramList.add(dashboard.getBgImg());
		paramList.add(dashboard.isHome());
		paramList.add(dashboard.getLayout());
		paramList.add(dashboard.getWidgets());
		paramList.add(dashboard.getRemark());
		paramList.add(dashboard.getDashboardStyle());
		// 插入
		String sql = "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
		DBRequest dbRequest = new DBRequest();
		dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
		MetadataFactory.getStatement().executeInsert(dbRequest);
		OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("DashboardHandler_1", "监控大盘"),
				LangRes.get("DashboardHandler_6", "新增监控大盘"));
	}

	/**
	 * 更新监控大盘信息
	 * @param dashboard 需要更新的信息
	 */
	private void updateDashboard(Dashboard dashboard) {
		List<Object> paramList = new ArrayList<>(7);
		paramList.add(dashboard.getTitle());
		paramList.add(dashboard.getBgImg());
		paramList.add(dashboard.isHome());
		paramList.add(dashboard.getLayout());
		paramList.add(dashboard.getWidgets());
		paramList.add(dashboard.getRemark());
		paramList.add(dashboard.getDashboardStyle());
		// The id is added last because it binds to the where placeholder that follows the seven
		// set columns.
		paramList.add(dashboard.getId());
		// 更新
		String updateSql = "update t_monitor_dashboard set ftitle=?, fbgimg=?, fhome=?, flayout=?, fwidgets=?, fremark=?, fstyle=?, fupdated=now() where fid=?";
		DBRequest dbRequest = new DBRequest();
		dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
		MetadataFactory.getStatement().executeUpdate(dbRequest);
	}

	/**
	 * 保存cosmiceye监控大盘
	 * @param dashboard 需要保存的大盘信息
	 */
	private void saveCosmiceyeDashboard(Dashboard dashboard) {
		if (StringUtils.isNotEmpty(dashboard.getId())) {
			// 更新
			updateCosmiceyeDashboard(dashboard);
			return;
		}
		// 新增
		dashboard.setId(DB.genStringId("t_monitor_cosmiceye_dashboard"));
		List<Object> paramList = new ArrayList<>(7);
		paramList.add(dashboard.getId());
		paramList.add(dashboard.getTitle());
		paramList.add(dashboard.getLevel());
		paramList.add(dashboard.isHome());
		paramList.add(dashboard.getLayout());
		paramList.add(dashboard.getRemark());
		paramList.add(dashboard.getDashboardStyle());
		// 插入
		String sql = "insert into t_monitor_cosmiceye_dashboard values(?,?,?,?,?,?,?,now(),now())";
		DBRequest dbRequest = new DBRequest();
		dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
		MetadataFactory.getStatement().executeInsert(dbRequest);
	}

	/**
	 * 更新cosmiceye监控大盘信息
	 * @param dashboard 需要更新的信息
	 */
	private void updateCosmiceyeDashboard(Dashboard dashboard) {
		List<Object> paramList = new ArrayList<>(7);
		paramList.add(dashboard.getTitle());
		paramList.add(dashboard.getLevel());
		paramList.add(dashboard.isHome());
		paramList.add(dashboard.getLayout());
		paramList.add(dashboard.getRemark());
		paramList.add(dashboard.getDashboardStyle());
		paramList.add(dashboard.getId());
		// 更新
		String updateSql = "update t_monitor_cosmiceye_dashboard set ftitle=?, flevel=?, fhome=?, flayout=?, fremark=?, fstyle=?, fupdated=now() where fid=?";
		DBRequest dbRequest = new DBRequest();
		dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, paramList));
		MetadataFactory.getStatement().executeUpdate(dbRequest);
	}


	/**
	 * 清除脚本
	 * @param message 要清除的脚本
	 * @return 清除脚本后的信息
	 */
	private String cleanXss(String message) {
		// Null and empty input are returned unchanged. None of the matched characters is special
		// in a regex, so each replaceAll is a literal replacement; for example "<b>" becomes
		// "&lt;b&gt;" and "a/b" becomes "a&#x2f;b".
		if (!StringUtils.isEmpty(message)) {
			message = message.replaceAll("'", "&#39;");
			message = message.replaceAll("<", "&lt;");
			message = message.replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;"); // 转换双引号
			message = message.replaceAll("'", "&#x27;"); // 转换单引号
			message = message.replaceAll("/", "&#x2f;"); // 转换斜杠
		}
		return message;
	}
}
