/*
 * Gets the JVM's class histogram as text from the DiagnosticCommand MBean. It parses the table
 * rows with a regular expression and returns the first size rows as maps, in the order printed.
 * The query parameter size defaults to 100. A non-numeric size or an MBean failure comes back as
 * code -1 with the message.
 */
package kd.bos.eye.api.memobj;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.util.JSONUtils;

/**
 * The heap class histogram of this JVM (as "jmap -histo" shows it): the classes holding the most
 * bytes, query "size" of them (100 by default), each {num, instances, bytes, className}.
 */
public class MemObjInfoApiHandler extends AbstractHttpHandler {
    /**
     * Matches a row such as "   1:   5000   240000  java.lang.String": the rank, the instance
     * count, the byte count, then the class name up to the first space. Header, separator and
     * total lines don't match.
     */
    private static final Pattern ROW = Pattern.compile("^\\s*(\\d+):\\s+(\\d+)\\s+(\\d+)\\s+(\\S+).*$");

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            String size = EyeUriQuery.toMap(exchange.getRequestURI().getQuery()).get("size");
            // parseInt throws on a non-numeric size, and the catch below turns that into code -1.
            response.setData(histogram(size == null ? 100 : Integer.parseInt(size)));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    static List<Map<String, Object>> histogram(int size) throws Exception {
        // invoke takes the operation's arguments and its signature. gcClassHistogram takes one
        // String[] of options, which is empty here.
        String text = (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                "gcClassHistogram", new Object[]{new String[0]}, new String[]{String[].class.getName()});
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            Matcher matcher = ROW.matcher(line);
            // Lines are still read once size rows are taken, but no more rows are added. The
            // histogram lists classes by bytes, largest first, so these rows are the biggest
            // holders. A size of 0 or less gives an empty list.
            if (rows.size() < size && matcher.matches()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("num", Integer.parseInt(matcher.group(1)));
                row.put("instances", Long.parseLong(matcher.group(2)));
                row.put("bytes", Long.parseLong(matcher.group(3)));
                row.put("className", matcher.group(4));
                rows.add(row);
            }
        }
        return rows;
    }
}
