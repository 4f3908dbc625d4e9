/*
 * Singleton client for the cosmiceye server that converts between two token forms: the server's
 * own token and the local session token with a fixed suffix. Both calls strip the suffix before
 * posting a small JSON body, and both parse the reply into CosmiceyeResponse.
 */
package kd.bos.eye.api.sso.cosmiceye;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import kd.bos.eye.util.EyeHttpClients;

/**
 * Talks to the cosmiceye sign-in server at the setting monitor.cosmiceye.url. Sessions of
 * cosmiceye users are kept under the user's token with the suffix "$COSMICEYE".
 */
public class CosmiceyeAuth {
    static final String LOCAL_TOKEN_SUFFIX = "$COSMICEYE";

    private static final CosmiceyeAuth INSTANCE = new CosmiceyeAuth();

    public static CosmiceyeAuth get() {
        return INSTANCE;
    }

    /**
     * The token under which the user's local session is kept: the server's token with the suffix
     * "$COSMICEYE". A token that already has it is returned as it is.
     */
    public String formatLocalToken(String token) {
        // A null token throws NullPointerException here, unlike serverToken, which passes null
        // through.
        return token.endsWith(LOCAL_TOKEN_SUFFIX) ? token : token + LOCAL_TOKEN_SUFFIX;
    }

    /**
     * Asks the server whether the token is valid.
     */
    public CosmiceyeResponse auth(String token) throws IOException {
        JSONObject body = new JSONObject();
        body.put("token", serverToken(token));
        return post("/auth", body);
    }

    /**
     * Asks the server whether the token's user holds the permission point.
     */
    public CosmiceyeResponse checkpermission(String token, String point) throws IOException {
        JSONObject body = new JSONObject();
        body.put("token", serverToken(token));
        body.put("point", point);
        return post("/checkpermission", body);
    }

    private static String serverToken(String token) {
        // The inverse of formatLocalToken: abc$COSMICEYE gives abc, and a token without the
        // suffix, or null, is sent unchanged.
        return token != null && token.endsWith(LOCAL_TOKEN_SUFFIX) ? token.substring(0, token.length() - LOCAL_TOKEN_SUFFIX.length()) : token;
    }

    private static CosmiceyeResponse post(String api, JSONObject body) throws IOException {
        // The base URL is read from the system property on each call, and the API path is appended
        // to it.
        String reply = EyeHttpClients.postjson(System.getProperty("monitor.cosmiceye.url") + api, new HashMap<>(), body.toJSONString(), 5000, 10000);
        // A reply that is not JSON fails the parse with a runtime exception rather than an
        // IOException.
        return JSON.parseObject(reply, CosmiceyeResponse.class);
    }
}
