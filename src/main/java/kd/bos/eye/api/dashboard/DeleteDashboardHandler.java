/*
 * Reads the dashboard id from the posted body and chooses the normal or the cosmiceye table pair
 * from the token. It deletes the dashboard row and then its relation rows, and replies with code 0
 * or -1. A missing body or empty id is rejected before any delete.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;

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
 * 大盘管理-删除大盘: deletes the dashboard of the body's id and its links to owners. Cosmiceye
 * requests delete from the cosmiceye tables and write no op log, as saving does.
 */
@PageAuthCheck
public class DeleteDashboardHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(DeleteDashboardHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Dashboard body = ExchangeVueUtils.parseJsonFromPost(exchange, Dashboard.class);
            // This early reply returns at once, so the write at the end is not reached a second
            // time.
            if (body == null || StringUtils.isEmpty(body.getId())) {
                response.setCode(-1);
                response.setMsg("error: The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            boolean isFromCosmiceye = isFromCosmiceye(exchange);
            String dashboardTable = isFromCosmiceye ? "t_monitor_cosmiceye_dashboard" : "t_monitor_dashboard";
            String relationTable = isFromCosmiceye ? "t_monitor_cosmiceye_relation" : "t_monitor_dashboard_relation";
            // Table names come from two fixed choices, not from the request; only the id is a
            // bound parameter.
            delete("delete from " + dashboardTable + " where fid=?", body.getId());
            // The two deletes run one after the other. If this one throws, the dashboard row is
            // already gone and the reply is -1.
            delete("delete from " + relationTable + " where fdashboard=?", body.getId());
            if (!isFromCosmiceye) {
                OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("DashboardHandler_1", "监控大盘"),
                        LangRes.get("DashboardHandler_2", "删除监控大盘"));
            }
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            // Any failure in parsing or deleting ends here with code -1 and the exception's
            // message.
            log.error("Delete dashboard error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void delete(String sql, String id) {
        // Binds the id as the only parameter of the given delete statement.
        DBRequest dbRequest = new DBRequest();
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(sql, Collections.singletonList(id)));
        MetadataFactory.getStatement().executeDelete(dbRequest);
    }
}
