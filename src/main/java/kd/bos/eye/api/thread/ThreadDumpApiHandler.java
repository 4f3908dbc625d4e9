/*
 * Reuses the parent's filtered thread dump and only changes how its JSON is wrapped before being
 * written.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * The thread dump of this JVM as an API reply: {code:0, msg:"success", data:&lt;the dump of
 * NewThreadDumpProxyHandler, with the same query filters&gt;}.
 */
public class ThreadDumpApiHandler extends NewThreadDumpProxyHandler {

    @Override
    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        // The dump is inserted unquoted as data.
        super.writeJson("{\"code\":0,\"msg\":\"success\",\"data\":" + json + "}", exchange);
    }
}
