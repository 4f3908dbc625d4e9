/*
 * Walks the registry of local caches, adds up their sizes, invalidates each one, and replies with
 * the sum.
 */
package kd.bos.eye.api.localcache;

import com.google.common.cache.Cache;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.cache.LocalCacheRegistry;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * Empties every local (in-memory) cache of this JVM; the reply's data is the number of entries
 * removed. The operation is recorded in the op log.
 */
public class LocalCacheClearHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        long removed = 0;
        for (Cache<?, ?> cache : LocalCacheRegistry.getCaches().values()) {
            // Each size is read just before that cache is cleared; an entry another thread adds
            // between the two calls is removed but not counted.
            removed += cache.size();
            cache.invalidateAll();
        }
        // The op log is written only for a request whose token maps to a stored session; without
        // one the caches are still cleared, but nothing is recorded.
        if (SessionStore.get().exists(getToken(exchange))) {
            // The {0} in the text is filled with the number of entries removed.
            OpLogManager.getLogger().opLog(exchange, OpType.EXECUTE, LangRes.get("LocalCacheClearHandler_0", "Local caches"),
                    LangRes.get("LocalCacheClearHandler_1", "Cleared all local caches, {0} entries", String.valueOf(removed)));
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(removed);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
