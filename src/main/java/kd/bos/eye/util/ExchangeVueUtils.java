/*
 * Helpers for handlers built on the JDK HttpExchange: they send 301 redirects and turn a request
 * into parameters or objects. parseParameters reads the query string for any method but POST. For
 * POST it reads the body as UTF-8 and treats it as JSON or as a form, chosen by Content-Type. The
 * JSON readers read the whole body, trim it, return null when nothing is left and otherwise
 * deserialise it. Each body reader consumes the request stream, so only one of them can read a
 * given exchange.
 */
package kd.bos.eye.util;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.JSONUtils;

public class ExchangeVueUtils {
	
	/**
	 * Used both to read request bodies and to URL-decode form fields.
	 */
	private static final String DEFAULT_CHARSET = "utf-8";


    public static void redirect(HttpExchange exchange, String url ) throws IOException {
        exchange.getResponseHeaders().add("Location", url);
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        // Length -1 tells HttpExchange that the response has no body. After close() nothing more
        // can be written to the exchange.
        exchange.sendResponseHeaders(301, -1);
        exchange.close();
    }

    public static void redirectHome(HttpExchange exchange, String url) throws IOException {
        // Exchanges that implement Redirectable redirect their own way; others get the same 301 as
        // redirect().
        if (exchange instanceof Redirectable) {
            ((Redirectable) exchange).sendRedirect(url);
        } else {
            exchange.getResponseHeaders().add("Location", url);
            exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        }
    }

	public static Map<String, String> parseParameters(HttpExchange exchange) throws IOException {
		// The comparison ignores case, so "POST" and "post" both read the body, while every other
		// method, PUT included, uses the query string.
		if ("post".equalsIgnoreCase(exchange.getRequestMethod())) {
			return parsePostParameters(exchange);
		} else {
			return parseGetParameters(exchange);
		}
	}

	private static Map<String, String> parseGetParameters(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		// URI.getQuery returns the already decoded query, or null when the URL has none.
		String query = uri.getQuery();
		return EyeUriQuery.toMap(query);
	}

	public static <T extends ApiRequest> T parsePostJson(HttpExchange exchange,Class<T> t) throws IOException,IllegalAccessException, InstantiationException {
		InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), DEFAULT_CHARSET);
        String query = CharStreams.toString(isr);
        // A blank body, whitespace only included, gives null rather than a parse error.
        String queryJson = StringUtils.trimToNull(query);
        if (queryJson == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(queryJson,t);
	}

    public static <T> T parseJsonFromPost(HttpExchange exchange,
            Class<T> t) throws IOException {
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), DEFAULT_CHARSET);
        String query = CharStreams.toString(isr);
        String queryJson = StringUtils.trimToNull(query);
        if (queryJson == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(queryJson,t);
    }
    
    public static <T> T parseJsonFromPost(HttpExchange exchange,
            Class<?> collectionType, Class<?>... elementType) throws IOException {
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), DEFAULT_CHARSET);
        String query = CharStreams.toString(isr);
        String queryJson = StringUtils.trimToNull(query);
        if (queryJson == null) {
            return null;
        }
        // Lets a caller ask for a typed collection, such as a List of a given element class.
        return JSONUtils.cast(queryJson,collectionType,elementType);
    }

	public static Map<String, String> parsePostParameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
        InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), DEFAULT_CHARSET);
        String query = CharStreams.toString(isr);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // Any Content-Type that contains application/json, for example with a charset suffix, is
        // read as JSON. A missing header falls through to form parsing.
        if (contentType != null && contentType.contains("application/json")) { // 判断是json还是表单
            Map<String, Object> result = JSONUtils.cast(query, Map.class);
            // The raw cast returns the parsed map as it is, so this code does not turn its values
            // into strings.
            return (Map) result;
        } else { //表单
            parseQuery(query, parameters);
            return parameters;
        }
	}

	private static void parseQuery(String query, Map<String, String> parameters) throws UnsupportedEncodingException {
		if (query != null) {
			// Splits on '&', then on '='. "a=1&b" gives a→"1" and b→null, "a=1=2" keeps only "1",
			// and a repeated key keeps its last value.
			String pairs[] = query.split("[&]");
			String encoding = DEFAULT_CHARSET;
			for (String pair : pairs) {
				String param[] = pair.split("[=]");
				String key = null;
				String value = null;
				// An empty body yields one entry with key "" and value null.
				if (param.length > 0) {
					// URLDecoder also turns '+' into a space.
					key = URLDecoder.decode(param[0], encoding);
				}
				if (param.length > 1) {
					value = URLDecoder.decode(param[1], encoding);
				}
				parameters.put(key, value);
			}
		}

	}
    
}
