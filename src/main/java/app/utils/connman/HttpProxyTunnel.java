/*
 * Listens on a loopback port picked by the system. An accept thread runs until that socket is
 * closed and starts one relay thread for each incoming connection. Each relay opens a socket to
 * the target server through ProxiedSocketFactory and pumps bytes both ways on two threads. Closing
 * stops only the accepting; relays already running end when either side closes.
 */
package app.utils.connman;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import t3.utils.connman.hosts.Server;
import t3.utils.connman.mongodb.ProxiedSocketFactory;

/**
 * Carries the driver's connections to a MongoDB server through the HTTP proxy of a connection
 * (the driver speaks SOCKS only): the driver connects to a local port, and each connection to it
 * goes on through an HTTP CONNECT tunnel made by {@link ProxiedSocketFactory}.
 */
final class HttpProxyTunnel implements Closeable {

    /**
     * Port 0 lets the system choose a free port; the backlog is 50, and binding to loopback
     * accepts only local connections.
     */
    private final ServerSocket local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    HttpProxyTunnel(ConnectionConfig config, Server server) throws IOException {
        ProxiedSocketFactory proxied = new ProxiedSocketFactory(config);
        new NamedThread(() -> {
            // Once close runs, accept throws; the exception is swallowed and the loop then ends on
            // this check.
            while (!local.isClosed()) {
                try {
                    Socket client = local.accept();
                    new NamedThread(() -> relay(client, proxied, server), "HTTP proxy tunnel to " + server).start();
                } catch (IOException e) {
                    // closed with the connection
                }
            }
        }, "HTTP proxy tunnel " + local.getLocalPort()).start();
    }

    private static void relay(Socket client, ProxiedSocketFactory proxied, Server server) {
        // Both sockets close when the downstream copy returns, which also ends the upstream copy
        // thread.
        try (client; Socket remote = proxied.createSocket(server.getHost(), server.getPort())) {
            // Client-to-server bytes go on a separate thread while this thread copies
            // server-to-client.
            new NamedThread(() -> copy(client, remote), "HTTP proxy tunnel upstream").start();
            copy(remote, client);
        } catch (IOException e) {
            Logger.warn("HTTP proxy tunnel to {} failed: {}", server, e.getMessage());
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Half-closes, so the other end sees end of stream while the opposite direction can
            // still flow.
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    /** Where the driver connects to reach the MongoDB server: the local end of the tunnel. */
    Server getLocalServer() {
        // The port stays the same for the tunnel's lifetime.
        return new Server("127.0.0.1", local.getLocalPort());
    }

    @Override
    public void close() throws IOException {
        local.close();
    }
}
