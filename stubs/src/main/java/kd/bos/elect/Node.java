package kd.bos.elect;

/**
 * Stand-in for the host's kd.bos.elect.Node: a participant of an election.
 */
public class Node {
    private final String host;

    public Node(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
