/*
 * Value object built by two factories, one per mode. Hosting nodes derive node from their URL;
 * mservice nodes get node and the master flag from the caller. isMatch compares a requested
 * host:port with node, leaving out any path part.
 */
package kd.bos.eye.api.xcache;

/**
 * An xcache server: a "hosting" node named by its URL ("xcache:host:port[/...]"), or one of the
 * elected nodes of an "xcache_mservice" group.
 */
public class XCacheNode {
    private static final String HOSTING_PREFIX = "xcache:";

    private String url;
    private String node;
    private String mode;
    /**
     * Stays false for hosting nodes.
     */
    private boolean master;

    public static XCacheNode createHostingNode(String url) {
        XCacheNode node = new XCacheNode();
        node.url = url;
        // The prefix is matched without regard to case: XCACHE:host:6379/0 gives node host:6379/0,
        // and a URL without the prefix is kept whole.
        node.node = url.regionMatches(true, 0, HOSTING_PREFIX, 0, HOSTING_PREFIX.length()) ? url.substring(HOSTING_PREFIX.length()) : url;
        node.mode = "hosting";
        return node;
    }

    public static XCacheNode createMServiceNode(String url, String node, boolean master) {
        XCacheNode xCacheNode = new XCacheNode();
        xCacheNode.url = url;
        xCacheNode.node = node;
        xCacheNode.mode = "mservice";
        xCacheNode.master = master;
        return xCacheNode;
    }

    /**
     * Whether the requested node ("host:port") is this one.
     */
    public boolean isMatch(String requestedNode) {
        if (requestedNode == null) {
            return false;
        }
        // Only the part before the first slash counts: node host:6379/0 matches host:6379 but not
        // host:6379/0.
        int slash = node.indexOf('/');
        return requestedNode.equals(slash < 0 ? node : node.substring(0, slash));
    }

    public String getUrl() {
        return url;
    }

    public String getNode() {
        return node;
    }

    /**
     * Changes what isMatch compares against.
     */
    public void setNode(String node) {
        this.node = node;
    }

    public String getMode() {
        return mode;
    }

    public boolean isMaster() {
        return master;
    }
}
