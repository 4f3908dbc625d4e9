/*
 * Holds one parsed node of an Oracle TNS descriptor. A leaf carries a value, and a nested node
 * carries child nodes in the order they were added.
 */
package kd.bos.eye.api.dbmonitor.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an Oracle TNS descriptor: "(KEY=value)" or "(KEY=(child)(child))".
 */
public class OracleTnsNode {
    private final String key;
    /**
     * The only mutable field. It stays null for a node that only has children.
     */
    private String value;
    private final List<OracleTnsNode> children = new ArrayList<>();

    public OracleTnsNode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void addChild(OracleTnsNode child) {
        children.add(child);
    }

    /**
     * Returns the live list, so changes made through it change this node.
     */
    public List<OracleTnsNode> getChildren() {
        return children;
    }
}
