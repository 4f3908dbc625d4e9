/*
 * Reads every row of t_monitor_widgets in one query and maps each row into a Widget. It replies
 * with the list as the data of an ApiResponse. Titles go through DashboardLangResBundle only when
 * that bundle reports that translation is needed. The other columns are copied through as strings.
 * There is no paging or filter, and an empty table gives an empty list with code 0.
 */
package kd.bos.eye.api.dashboard.widgets;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.lang.DashboardLangResBundle;
import kd.bos.eye.api.dashboard.vo.Widget;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 大盘管理-查询微件列表: every widget of t_monitor_widgets, titles translated as the dashboards'.
 */
@PageAuthCheck
public class QueryWidgetsHandler extends AbstractDashboardHandler {

    private static final Log log = LogFactory.getLog(QueryWidgetsHandler.class);

    @Override
    protected void handle1(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            DBRequest dbRequest = new DBRequest();
            // Ordering by fid keeps the list order stable from one call to the next. The empty
            // parameter list matches the query having no placeholders.
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(
                    "select fid,ftitle,ftype,fmetrics,fconfig,fcreated,fupdated from t_monitor_widgets order by fid",
                    Collections.emptyList()));
            List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
            // Read once per request, so every title in one reply is either translated or left raw,
            // never mixed.
            boolean translate = DashboardLangResBundle.isNeedTranslate();
            // Sized to the row count, since each row becomes exactly one widget.
            List<Widget> widgets = new ArrayList<>(rows.size());
            for (Result row : rows) {
                Widget widget = new Widget();
                widget.setId(row.getString("fid"));
                // Only the title is translated. Type, metrics and config keep their stored text.
                widget.setTitle(translate ? DashboardLangResBundle.translate(row.getString("ftitle")) : row.getString("ftitle"));
                widget.setType(row.getString("ftype"));
                widget.setMetrics(row.getString("fmetrics"));
                widget.setConfig(row.getString("fconfig"));
                widget.setCreated(row.getString("fcreated"));
                widget.setUpdated(row.getString("fupdated"));
                widgets.add(widget);
            }
            response.setCode(0);
            response.setMsg("success");
            // On success the data is the list. It is empty, not null, when the table has no rows.
            response.setData(widgets);
        } catch (Exception e) {
            log.error("Query widgets error:", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
