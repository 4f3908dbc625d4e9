/*
 * Handles one POST whose JSON body is parsed into a Widget, of which only the id is used. The
 * handler deletes the matching t_monitor_widgets row, writes an operation-log entry and replies
 * with an ApiResponse. Every path ends in exactly one writeJson call.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;

import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.Widget;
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
 * 大盘管理-删除微件: deletes the widget of the body's id.
 */
@PageAuthCheck
public class DeleteWidgetsHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(DeleteWidgetsHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widget widget = ExchangeVueUtils.parseJsonFromPost(exchange, Widget.class);
            // A missing body or an empty id is rejected before any database call. The early return
            // stops the final writeJson from sending a second reply.
            if (widget == null || StringUtils.isEmpty(widget.getId())) {
                response.setCode(-1);
                response.setMsg("error: The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            DBRequest dbRequest = new DBRequest();
            // The id is bound as a parameter. The result of executeDelete is not read, so the
            // reply does not say whether any row matched.
            dbRequest.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_widgets where fid=?",
                    Collections.singletonList(widget.getId())));
            MetadataFactory.getStatement().executeDelete(dbRequest);
            // The log entry is written only after the delete returns, so a failing delete leaves
            // no entry. The keys name the widget-list module and the delete action.
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("WidgetsHandler_1", "微件列表"),
                    LangRes.get("WidgetsHandler_5", "删除微件"));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("Delete widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
