/*
 * Wraps an unconnected socket and, when asked to connect, picks a route from the connection's
 * proxy settings for the target host and port. A direct route connects the wrapped socket straight
 * to the target. Otherwise it connects to the proxy and runs the HTTP CONNECT or SOCKS5 exchange
 * on that same stream, so once connect returns, the streams carry the server's traffic. All other
 * socket calls go to the wrapped socket, but the address getters report the target remembered in
 * connect rather than the proxy.
 */
package t3.utils.connman.mongodb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.pmw.tinylog.Logger;

import app.utils.connman.SettingsItem;
import t3.utils.proxy.ProxySettings;

/**
 * A socket that reaches its server through the proxy of a connection's settings: for an HTTP
 * proxy it opens a CONNECT tunnel, for a SOCKS proxy it does the SOCKS5 handshake, otherwise it
 * connects directly. All I/O goes to the wrapped socket.
 */
public class ProxiedSocket extends Socket {

    private static final int SOCKS_VERSION = 5;

    private final SettingsItem proxyOptions;
    private final Socket delegate;
    /**
     * The server asked for in connect, null until then; the address getters report it in place of
     * the proxy's address.
     */
    private InetSocketAddress target;

    public ProxiedSocket(SettingsItem proxyOptions, Socket delegate) {
        this.proxyOptions = proxyOptions;
        this.delegate = delegate;
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        connect(endpoint, 0);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        if (!(endpoint instanceof InetSocketAddress address)) {
            throw new IllegalArgumentException("Unsupported address type: " + endpoint);
        }
        target = address;
        ProxySettings settings = proxyOptions == null ? null : proxyOptions.getProxySettings();
        Proxy proxy = settings == null ? Proxy.NO_PROXY : settings.resolve(address.getHostString(), address.getPort());
        // A proxy whose address isn't an InetSocketAddress can't be dialled here, so it is treated
        // like no proxy.
        if (proxy.type() == Proxy.Type.DIRECT || !(proxy.address() instanceof InetSocketAddress proxyAddress)) {
            delegate.connect(endpoint, timeout);
            return;
        }
        Logger.debug("Connecting to {} through {} proxy {}", address, proxy.type(), proxyAddress);
        // An unresolved proxy address is rebuilt with InetSocketAddress(host, port), whose
        // constructor looks the host up, because a socket can't connect to an unresolved address.
        InetSocketAddress resolved = proxyAddress.isUnresolved()
                ? new InetSocketAddress(proxyAddress.getHostString(), proxyAddress.getPort()) : proxyAddress;
        // The timeout covers only reaching the proxy; the tunnel exchange that follows is bounded
        // only by the socket's read timeout.
        delegate.connect(resolved, timeout);
        if (proxy.type() == Proxy.Type.HTTP) {
            openHttpTunnel(address);
        } else {
            openSocksTunnel(address);
        }
    }

    private void openHttpTunnel(InetSocketAddress address) throws IOException {
        String hostPort = address.getHostString() + ":" + address.getPort();
        OutputStream out = delegate.getOutputStream();
        // The request line and the Host header both name the target, and Keep-Alive asks the proxy
        // to hold the connection open for the tunnel.
        out.write(("CONNECT " + hostPort + " HTTP/1.1\r\nHost: " + hostPort + "\r\nProxy-Connection: Keep-Alive\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = delegate.getInputStream();
        String statusLine = readLine(in);
        // The headers that follow are read up to the empty line; the tunnel starts after it.
        String header;
        do {
            header = readLine(in);
        } while (!header.isEmpty());
        // A limit of 3 keeps the reason phrase in one piece: "HTTP/1.1 200 Connection established"
        // splits into "HTTP/1.1", "200" and the rest, and only parts[1] is checked.
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[1].equals("200")) {
            // The wrapped socket is closed before throwing, so a refused tunnel leaves no open
            // connection to the proxy.
            delegate.close();
            throw new SocketException("The HTTP proxy refused the connection to " + hostPort + ": " + statusLine);
        }
    }

    /**
     * Reads one byte at a time so it never takes bytes past the line's LF, which after the headers
     * belong to the tunnel.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            // CR bytes are dropped anywhere in the line, so CRLF and bare LF endings give the same
            // text.
            if (b != '\r') {
                line.write(b);
            }
        }
        // End of stream with nothing read is an error; a last line with no LF is returned as it
        // stands.
        if (b == -1 && line.size() == 0) {
            throw new SocketException("The proxy closed the connection");
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void openSocksTunnel(InetSocketAddress address) throws IOException {
        OutputStream out = delegate.getOutputStream();
        InputStream in = delegate.getInputStream();
        // Greeting: version 5, one method offered, method 0 (no authentication).
        out.write(new byte[] {SOCKS_VERSION, 1, 0});
        out.flush();
        byte[] choice = readFully(in, 2);
        // The proxy must answer version 5 and choose method 0; any other answer, a refusal
        // included, ends the connect.
        if (choice[0] != SOCKS_VERSION || choice[1] != 0) {
            delegate.close();
            throw new SocketException("The SOCKS proxy requires an authentication method that is not supported");
        }
        byte[] host = address.getHostString().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Connect request: version, command 1 (connect), reserved 0 and address type 3 (domain
        // name), followed by the name's length byte, so the proxy resolves the host itself.
        request.write(new byte[] {SOCKS_VERSION, 1, 0, 3, (byte) host.length});
        request.write(host);
        // The port goes in big-endian order: 27017 is written as 105 (27017 >> 8) and then 137
        // (27017 & 0xFF), since 105 × 256 + 137 = 27017.
        request.write((address.getPort() >> 8) & 0xFF);
        request.write(address.getPort() & 0xFF);
        out.write(request.toByteArray());
        out.flush();
        // Reply header: version, status, reserved, bound address type; status 0 means the proxy
        // connected.
        byte[] reply = readFully(in, 4);
        if (reply[1] != 0) {
            delegate.close();
            throw new SocketException("The SOCKS proxy refused the connection to " + address.getHostString() + ":"
                    + address.getPort() + " (reply code " + reply[1] + ")");
        }
        // The bound address in the reply is unused but must still be read off the stream, or its
        // bytes would reach the caller as server data.
        int addressLength;
        switch (reply[3]) {
            case 1:
                addressLength = 4;
                break;
            case 4:
                addressLength = 16;
                break;
            case 3:
                // A domain-name reply carries its own length byte, masked to 0..255.
                addressLength = readFully(in, 1)[0] & 0xFF;
                break;
            default:
                delegate.close();
                throw new SocketException("Unexpected SOCKS reply address type " + reply[3]);
        }
        // The address plus 2 port bytes: 6 bytes for IPv4, 18 for IPv6.
        readFully(in, addressLength + 2);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        // readNBytes blocks until it has length bytes or the stream ends, so a shorter array means
        // the proxy closed early.
        byte[] data = in.readNBytes(length);
        if (data.length < length) {
            throw new SocketException("The proxy closed the connection");
        }
        return data;
    }

    /**
     * From here on every override goes to the wrapped socket, which holds all connection state;
     * this object's own socket is never connected.
     */
    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        delegate.bind(bindpoint);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public synchronized void close() throws IOException {
        delegate.close();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isBound() {
        return delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return delegate.isOutputShutdown();
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }

    /**
     * The server this socket talks to (not the proxy).
     */
    @Override
    public InetAddress getInetAddress() {
        // Falls back to the wrapped socket's address before connect or when the target was never
        // resolved, and on a proxied route that is the proxy's address.
        return target == null || target.isUnresolved() ? delegate.getInetAddress() : target.getAddress();
    }

    @Override
    public int getPort() {
        return target == null ? delegate.getPort() : target.getPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return target == null ? delegate.getRemoteSocketAddress() : target;
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return delegate.getTcpNoDelay();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        delegate.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return delegate.getKeepAlive();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        delegate.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return delegate.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        delegate.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return delegate.getReceiveBufferSize();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        delegate.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return delegate.getSoLinger();
    }

    @Override
    public String toString() {
        return "ProxiedSocket[" + (target == null ? "unconnected" : target) + " via " + delegate + "]";
    }
}
