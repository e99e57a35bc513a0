/*
 * Defers to the JVM-wide proxy selector for each target and reports no protocol, host or port of
 * its own.
 */
package t3.utils.proxy;

import java.net.Proxy;

/**
 * Connections use the proxy configured for the whole application (Network preferences); without
 * one they go out directly.
 */
public class DefaultProxy extends ProxySettings {

    @Override
    public ProxyProtocol getProtocol() {
        return ProxyProtocol.NONE;
    }

    @Override
    public String getHost() {
        return "";
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public Proxy resolve(String host, int port) {
        // The selector is asked on every call, so a change to the application's proxy applies to
        // the next connection.
        return selectDefault(host, port);
    }

    @Override
    public String toString() {
        return "Application default";
    }
}
