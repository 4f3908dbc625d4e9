/*
 * Answers a request for the database types offered in the configuration form. It turns each type
 * from DBType.getDisplayDbTypes into a map holding its enum name as "label" and its numeric value
 * as "value". The list keeps the order the types are returned in. Any exception yields code -1
 * with a localized message.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class DbConfigTypeHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(DbConfigTypeHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            List<DBType> dbTypesForConfig = DBType.getDisplayDbTypes();
            List<Map<String, String>> dbTypes = new LinkedList<>();
            for (DBType dbType : dbTypesForConfig) {
                Map<String, String> dbTypeAttribution = new HashMap<>(1);
                dbTypeAttribution.put("label", dbType.name());
                // The value is sent as a string, so the form gets, for example, "1" rather than 1.
                dbTypeAttribution.put("value", String.valueOf(dbType.getValue()));
                dbTypes.add(dbTypeAttribution);
            }
            //返回
            response.setCode(0);
            response.setData(dbTypes);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(LangRes.get("DbConfigTypeHandler_1", "数据库类型获取异常, 异常信息: {0}", e.getMessage()));
            log.error("数据库类型获取异常, 异常信息: ", e);
        }
        writeJson(JSONUtils.toString(response), exchange);

    }

}
