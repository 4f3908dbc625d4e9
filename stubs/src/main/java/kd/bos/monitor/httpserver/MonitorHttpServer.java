package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the host's kd.bos.monitor.httpserver.MonitorHttpServer, the host's own monitor
 * server: a JDK HttpServer whose routes are prefix contexts.
 */
public class MonitorHttpServer {
    private final HttpServer server;

    public MonitorHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
    }

    public void addHandler(String context, HttpHandler handler) {
        server.createContext(context, handler);
    }
}
