/*
 * Sends every connection through one fixed proxy, whatever its target, by turning its protocol,
 * host and port into a java.net.Proxy through toProxy.
 */
package t3.utils.proxy;

import java.net.Proxy;

/**
 * Connections go through an HTTP or SOCKS proxy given for this connection.
 */
public class CustomProxy extends ProxySettings {

    private final ProxyProtocol protocol;
    private final String host;
    private final int port;

    public CustomProxy(ProxyProtocol protocol, String host, int port) {
        this.protocol = protocol;
        // A null host is kept as "", which toProxy treats as no proxy.
        this.host = host == null ? "" : host;
        this.port = port;
    }

    @Override
    public ProxyProtocol getProtocol() {
        return protocol;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Proxy resolve(String targetHost, int targetPort) {
        // The target is ignored; a NONE protocol or a blank host gives a direct connection.
        return toProxy(protocol, host, port);
    }

    @Override
    public String toString() {
        return protocol + " proxy " + host + ":" + port;
    }
}
