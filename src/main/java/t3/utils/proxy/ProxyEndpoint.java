/*
 * Holds the global proxy's mode, host and port as an immutable value; a null mode or host becomes
 * NONE or "", and none() gives the unset endpoint.
 */
package t3.utils.proxy;

/**
 * The global proxy server of the network preferences: its kind, host and port (0 when unset).
 */
public class ProxyEndpoint {

    private final ProxyMode mode;
    private final String host;
    private final int port;

    public ProxyEndpoint(ProxyMode mode, String host, int port) {
        this.mode = mode == null ? ProxyMode.NONE : mode;
        this.host = host == null ? "" : host;
        this.port = port;
    }

    /** No proxy configured. */
    public static ProxyEndpoint none() {
        return new ProxyEndpoint(ProxyMode.NONE, "", 0);
    }

    public ProxyMode getMode() {
        return mode == null ? ProxyMode.NONE : mode;
    }

    public String getHost() {
        return host == null ? "" : host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // An HTTP endpoint on host h, port 3128 reads "HTTP h:3128"; an unset one reads "NONE :0".
        return getMode() + " " + getHost() + ":" + port;
    }
}
