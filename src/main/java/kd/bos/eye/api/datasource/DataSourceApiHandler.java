/*
 * Lists the database data sources known to this node and replies with them as the data of a
 * success ApiResponse. The password is cleared on each entry before serialization.
 */
package kd.bos.eye.api.datasource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The database data sources of this node: type, address, driver, account, tenant and account id
 * (never the password).
 */
public class DataSourceApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // There is no try/catch here, so a failure while reading the data sources is left to
        // AbstractHttpHandler and no ApiResponse is written by this method.
        List<MonitorDB> dataSources = Utils.getDBInfosFromDataSource();
        // Runs before the response is built, so the serialized JSON never carries a password.
        dataSources.forEach(db -> db.setPsd(null));
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(dataSources);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
