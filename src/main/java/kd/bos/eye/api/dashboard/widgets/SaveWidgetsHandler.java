/*
 * Upserts one widget from a POST JSON body. The presence of an id chooses between an UPDATE of
 * that row and an INSERT under a freshly generated id. Each branch writes its own operation-log
 * entry. Either way the reply's data is the widget id, so the page can hold on to a newly created
 * widget. Any exception becomes code -1, and the reply is written once at the end.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;

import kd.bos.db.DB;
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
 * 大盘管理-保存微件: a widget without id is added under a new id, one with an id is updated. The
 * reply carries the widget's id.
 */
@PageAuthCheck
public class SaveWidgetsHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(SaveWidgetsHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Widget widget = ExchangeVueUtils.parseJsonFromPost(exchange, Widget.class);
            // Only a missing body is rejected here. A body with no title or type still reaches the
            // database as nulls.
            if (widget == null) {
                response.setCode(-1);
                response.setMsg("error: The parameter is missing");
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            DBRequest dbRequest = new DBRequest();
            // A non-empty id means edit. Nothing checks that the row exists, so an unknown id
            // updates nothing and still replies success with that id.
            if (StringUtils.isNotEmpty(widget.getId())) {
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(
                        "update t_monitor_widgets set ftitle=?, ftype=?, fmetrics=?, fconfig=?, fupdated=now() where fid=?",
                        Arrays.asList(widget.getTitle(), widget.getType(), widget.getMetrics(), widget.getConfig(), widget.getId())));
                MetadataFactory.getStatement().executeUpdate(dbRequest);
                OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("WidgetsHandler_1", "微件列表"),
                        LangRes.get("WidgetsHandler_4", "修改微件"));
            } else {
                // The id is generated before the insert so the same value can be bound into the
                // row and returned in the reply.
                widget.setId(DB.genStringId("t_monitor_widgets"));
                // Without a column list, the seven values must follow the table's column order:
                // id, title, type, metrics, config, then now() for both created and updated.
                dbRequest.setInsertRequest(new DBRequest.InsertRequest(
                        "insert into t_monitor_widgets values(?,?,?,?,?,now(),now())",
                        Arrays.asList(widget.getId(), widget.getTitle(), widget.getType(), widget.getMetrics(), widget.getConfig())));
                MetadataFactory.getStatement().executeInsert(dbRequest);
                // The log action key differs from the edit branch, so additions and edits show
                // apart in the operation log.
                OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("WidgetsHandler_1", "微件列表"),
                        LangRes.get("WidgetsHandler_3", "新增微件"));
            }
            response.setCode(0);
            response.setMsg("success");
            // Example: a body {"title":"CPU","type":"line"} with no id takes the insert branch,
            // and data is the new generated id. A body with id "42" updates row 42, and data is
            // "42".
            response.setData(widget.getId());
        } catch (Exception e) {
            log.error("Save widget error:", e);
            response.setCode(-1);
            response.setMsg("Exception:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
