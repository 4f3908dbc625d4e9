/*
 * Walks an OracleTnsNode tree depth-first and appends to the caller's list the value of every node
 * whose key is HOST, PORT or SERVICE_NAME, ignoring case, keeping duplicates in document order.
 */
package kd.bos.eye.api.dbmonitor.parser;

import java.util.List;

public class OracleTnsNodeFinder {
    public static void findHosts(OracleTnsNode node, List<String> result) {
        if ("HOST".equalsIgnoreCase(node.getKey())) {
            result.add(node.getValue());
        }
        // Children are visited after the node itself, so a parent's value comes before its
        // descendants' values.
        for (OracleTnsNode child : node.getChildren()) {
            findHosts(child, result);
        }
    }

    public static void findPorts(OracleTnsNode node, List<String> result) {
        if ("PORT".equalsIgnoreCase(node.getKey())) {
            result.add(node.getValue());
        }
        for (OracleTnsNode child : node.getChildren()) {
            findPorts(child, result);
        }
    }

    public static void findService(OracleTnsNode node, List<String> result) {
        if ("SERVICE_NAME".equalsIgnoreCase(node.getKey())) {
            result.add(node.getValue());
        }
        for (OracleTnsNode child : node.getChildren()) {
            findService(child, result);
        }
    }
}
