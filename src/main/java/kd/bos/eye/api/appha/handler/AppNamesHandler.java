/*
 * Lists the distinct app names of the nodes known to EyeServerService, alphabetically.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.eye.service.EyeServerService;

/**
 * The names of the apps of the registered nodes, sorted.
 */
public class AppNamesHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        // Null names are filtered out before sorted runs, because natural ordering cannot compare
        // null. The distinct step means an app with many instances appears once.
        return EyeServerService.getAllEyeNodes().stream().map(EyeNodeInfo::getAppName).filter(Objects::nonNull)
                .distinct().sorted().collect(Collectors.toList());
    }
}
