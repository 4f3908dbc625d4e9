/*
 * Handles the 感枢标 sign-in callback for the eye console. It picks a token from the EyeToken cookie
 * or the POST parameter "token" and normalises it through CosmiceyeAuth.formatLocalToken. Remote
 * verification runs only when no session exists yet for that formatted token. On success it sets
 * the formatted token as the auth cookie and answers with cluster and runtime settings plus a CSRF
 * header. Missing tokens and failed verification end the exchange with a 401 JSON body.
 */
package kd.bos.eye.api.sso.cosmiceye;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.thirdauth.AuthResponseInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class CosmiceyeAuthHandler implements HttpHandler {

	private final Log logger = LogFactory.getLog(CosmiceyeAuthHandler.class);

	/**
	 * One shared handler; it keeps no per-request state, so the same object can serve every
	 * exchange.
	 */
	public static final CosmiceyeAuthHandler instance = new CosmiceyeAuthHandler();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = ExchangeVueUtils.parsePostParameters(exchange);
		AuthResponseInfo response = new AuthResponseInfo();
		// 前端获取的感枢标凭证
		String token = "";
		// 用户请求的EyeToken, 用于判断当前用户是否已被eye统一登录拦截器验证过
		String cookieToken = EyeAuther.getToken(exchange);
		//从请求参数获取的token
		String paramsToken = params.get("token");
		// If both tokens are present and the cookie starts with the parameter, the cookie wins
		// (cookie "abc123", param "abc" gives "abc123"); otherwise the parameter wins. A single
		// non-empty token is used as is.
		if(StringUtils.isNotEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)){
			if(cookieToken.startsWith(paramsToken)){
				token = cookieToken;
			}else{
				token = paramsToken;
			}
		}else if(StringUtils.isNotEmpty(cookieToken) && StringUtils.isEmpty(paramsToken)){
			token = cookieToken;
		}else if(StringUtils.isEmpty(cookieToken) && StringUtils.isNotEmpty(paramsToken)){
			token = paramsToken;
		}
		if(StringUtils.isEmpty(token)){
			sendParamsError(response, exchange);
			return;
		}
		//感枢标自动登录使用的和EyeToken格式一致，都要下发token
		String formatToken = CosmiceyeAuth.get().formatLocalToken(token);
		// An existing session for the formatted token skips the remote auth call, so repeat logins
		// cost nothing.
		if(!SessionStore.get().exists(formatToken)){
			CosmiceyeResponse rs = CosmiceyeAuth.get().auth(token);
			// A null reply or any non-zero errcode counts as a failed check; no session or cookie
			// is created.
			if(rs == null || rs.getErrcode() != 0){
				sendCheckError(response, exchange);
				return;
			}
			EyeAuther.createClientSession(formatToken, SsoClients.COSMICEYE.getName());
		}

		// The cookie carries the formatted token, not the raw one, so later requests match the
		// stored session key.
		exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + formatToken + ";" + "path=/");
		success(exchange, formatToken);
	}

	private void sendParamsError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
		response.setCode("1");
		response.setMessage(LangRes.get("ThirdAuthHandler_0", "Parameter Error"));
		String str = JSONUtils.toString(response);
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, bytes.length); // 401
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * 验证失败
	 */
	private void sendCheckError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
		response.setCode("1");
		response.setMessage(LangRes.get("ThirdAuthHandler_2", "Token Verification Failed"));
		String str = JSONUtils.toString(response);
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, bytes.length); // 401
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * 返回json
	 *
	 * @param str       json串
	 * @param exchange  HttpExchange对象
	 * @param token     会话token
	 * @throws IOException IO异常
	 */
	protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
		if (StringUtils.isNotEmpty(token)) {
			//注意：返回时需要在响应header中返回此cookie
			exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
		}
		// Success uses 202 rather than 200, and the CSRF header is added only for a non-empty
		// token.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_ACCEPTED, bytes.length);//202，已被接受
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Builds the payload returned after login: cluster name, HTTP port and lower-cased
	 * circuit-breaker and trace types.
	 */
	private void success(HttpExchange exchange, String token) throws IOException {

		ApiResponse<Object> apiResponse = new ApiResponse<>();
		Map<String, Object> data = new HashMap<>();
		data.put("clusterName", Instance.getClusterName());
		// Integer.getInteger yields null when EYE_HTTP_PORT is unset or not numeric, so webPort
		// may be null in the JSON.
		data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
		data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "nothing").toLowerCase());
		data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
		apiResponse.setCode(0);
		apiResponse.setData(data);
		apiResponse.setMsg("success");

		writeJson(JSONUtils.toString(apiResponse), exchange, token);
	}
}
