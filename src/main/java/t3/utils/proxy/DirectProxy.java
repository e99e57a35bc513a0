/*
 * Keeps DefaultProxy's empty protocol, host and port but always resolves to a direct connection.
 */
package t3.utils.proxy;

import java.net.Proxy;

/**
 * Connections go to their servers directly, whatever proxy the application is set up with.
 */
public class DirectProxy extends DefaultProxy {

    @Override
    public Proxy resolve(String host, int port) {
        return Proxy.NO_PROXY;
    }

    @Override
    public String toString() {
        return "Direct";
    }
}
