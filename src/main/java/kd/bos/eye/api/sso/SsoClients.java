/*
 * Lists the accepted SSO clients; SsoLoginApiHandler matches the client parameter exactly against
 * each name.
 */
package kd.bos.eye.api.sso;

/**
 * The single sign-on clients; the name is the login type of their sessions.
 */
public enum SsoClients {
    COSMICEYE("cosmiceye");

    private final String name;

    SsoClients(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
