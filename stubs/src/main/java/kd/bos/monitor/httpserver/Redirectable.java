package kd.bos.monitor.httpserver;

import java.io.IOException;

/**
 * Stand-in for the host's kd.bos.monitor.httpserver.Redirectable: an exchange that redirects by
 * itself.
 */
public interface Redirectable {
    void sendRedirect(String url) throws IOException;
}
