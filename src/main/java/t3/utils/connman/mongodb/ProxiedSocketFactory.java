/*
 * Builds sockets whose every instance is wrapped in a ProxiedSocket configured with the given
 * proxy settings. Each createSocket overload that takes an address first calls the no-argument
 * createSocket, which gets an unconnected socket from the delegate factory and wraps it.
 * connectSocket then binds and connects the wrapper, so connect is called on the ProxiedSocket and
 * not on the raw socket. The delegate is the JVM default factory unless setDelegate replaces it.
 */
package t3.utils.connman.mongodb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

import app.utils.connman.SettingsItem;

public class ProxiedSocketFactory extends SocketFactory {

	private final SettingsItem proxyOptions;
  private SocketFactory delegate;

  public ProxiedSocketFactory(SettingsItem proxyOptions) {
    this.proxyOptions = proxyOptions;
    this.delegate = SocketFactory.getDefault();
  }

  /**
   * Only affects sockets created after this call, because the delegate is read each time
   * createSocket runs.
   */
  public void setDelegate(SocketFactory delegate) {
    this.delegate = delegate;
  }

  private Socket wrap(Socket socket) {
    return new ProxiedSocket(proxyOptions, socket);
  }

  @Override
  public Socket createSocket() throws IOException {
    return wrap(this.delegate.createSocket());
  }


  @Override
  public Socket createSocket(final  String address,final int port) throws IOException {
    return connectSocket(this.createSocket(), null, new InetSocketAddress(address, port));
  }

  @Override
  public Socket createSocket(final String address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
    return connectSocket(this.createSocket(), new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException {
    return connectSocket(this.createSocket(), null, new InetSocketAddress(host, port));
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
    return connectSocket(this.createSocket(), new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
  }


  /**
   * Binds only when a local address was given, as the two-argument overloads pass null, then
   * connects to the remote address.
   */
  private Socket connectSocket(final Socket socket, final SocketAddress localAddress, final SocketAddress remoteAddress) throws IOException {
    try {
      if (localAddress != null) {
        socket.bind(localAddress);
      }
      socket.connect(remoteAddress);
      return socket;
    } catch (IOException | RuntimeException e) {
      // On any failure the half-set-up socket is closed before the first exception is rethrown; an
      // error while closing is attached as suppressed so the original cause is kept.
      try {
        socket.close();
      } catch (final IOException closeException) {
        e.addSuppressed(closeException);
      }
      throw e;
    }
  }

}
