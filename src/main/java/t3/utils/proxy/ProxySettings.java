/*
 * Decides, for one saved connection, which proxy a socket to a given server goes through.
 * Subclasses report their own proxy and resolve a target to a java.net.Proxy, using selectDefault
 * for the JVM-wide selector or toProxy for a fixed address. applyTo turns that choice into the
 * MongoDB driver's socket proxy settings, using the connection's first host as the target.
 */
package t3.utils.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import com.mongodb.MongoClientSettings;

/**
 * How the connections of one saved connection reach their servers: directly, through the
 * application's default proxy, or through a proxy of their own.
 */
public abstract class ProxySettings {

    /**
     * The protocol of the proxy, NONE when there is none of this connection's own.
     */
    public abstract ProxyProtocol getProtocol();

    /**
     * The proxy host, "" when there is none of this connection's own.
     */
    public abstract String getHost();

    /**
     * The proxy port, 0 when there is none of this connection's own.
     */
    public abstract int getPort();

    /**
     * The proxy to open a connection to host:port through; {@link Proxy#NO_PROXY} to connect
     * directly.
     */
    public abstract Proxy resolve(String host, int port);

    /**
     * Asks the JVM-wide proxy selector (which the application's network preferences configure)
     * for a socket connection to host:port.
     */
    protected static Proxy selectDefault(String host, int port) {
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null) {
            // With no selector installed there is nothing to ask, so the connection goes out
            // directly.
            return Proxy.NO_PROXY;
        }
        try {
            // The "socket" scheme with the target's host and port asks the selector for plain
            // socket proxies; the first non-direct proxy listed wins, and a list of only DIRECT
            // entries means a direct connection.
            List<Proxy> proxies = selector.select(new URI("socket", null, host, port, null, null, null));
            for (Proxy proxy : proxies) {
                if (proxy.type() != Proxy.Type.DIRECT) {
                    return proxy;
                }
            }
        } catch (Exception e) {
            // an address the selector cannot take is connected to directly
        }
        return Proxy.NO_PROXY;
    }

    /**
     * A java.net proxy for the protocol and address.
     */
    protected static Proxy toProxy(ProxyProtocol protocol, String host, int port) {
        if (protocol == null || protocol == ProxyProtocol.NONE || host == null || host.isBlank()) {
            return Proxy.NO_PROXY;
        }
        Proxy.Type type = protocol == ProxyProtocol.SOCKS ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        // The unresolved address leaves name lookup to the proxy. Any protocol other than SOCKS
        // becomes an HTTP proxy, and a port outside 0 to 65535 makes createUnresolved throw.
        return new Proxy(type, InetSocketAddress.createUnresolved(host.strip(), port));
    }

    /**
     * Makes the driver connect through the SOCKS proxy chosen for the first of the hosts
     * ("host:port"). The driver speaks SOCKS5 only; an HTTP proxy is reached through a local
     * tunnel instead (app.utils.connman.HttpProxyTunnel).
     */
    public void applyTo(MongoClientSettings.Builder builder, List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        String first = hosts.get(0);
        int colon = first.lastIndexOf(':');
        // "h1:27018" splits into "h1" and 27018. For a bracketed IPv6 host without a port, the
        // last colon lies inside the brackets, so the whole text stays the host and the port stays
        // 27017.
        String host = colon > 0 && first.indexOf(']') < colon ? first.substring(0, colon) : first;
        int port = 27017;
        try {
            // A host without a colon keeps 27017, and so does one whose suffix after the last
            // colon is not a number.
            port = colon > 0 ? Integer.parseInt(first.substring(colon + 1)) : port;
        } catch (NumberFormatException e) {
            // a DNS seedlist name has no port
        }
        // The brackets are removed so the selector gets a bare IPv6 literal.
        Proxy proxy = resolve(host.replace("[", "").replace("]", ""), port);
        // Only a SOCKS proxy reaches the driver; an HTTP or direct result changes nothing here.
        // getHostString passes the proxy's host as given, without a lookup.
        if (proxy.type() == Proxy.Type.SOCKS && proxy.address() instanceof InetSocketAddress address) {
            builder.applyToSocketSettings(socket -> socket.applyToProxySettings(
                    settings -> settings.host(address.getHostString()).port(address.getPort())));
        }
    }
}
