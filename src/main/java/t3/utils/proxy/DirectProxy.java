package t3.utils.proxy;

import java.net.Proxy;

/**
 * Connections go to their servers directly, whatever proxy the application is set up with.
 */
public class DirectProxy extends ProxySettings {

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
        return Proxy.NO_PROXY;
    }

    @Override
    public String toString() {
        return "Direct";
    }
}
