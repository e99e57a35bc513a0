/*
 * Carries the outcome of a connect attempt: either a Connection or the Throwable that stopped it,
 * with the other field left null; hasError tells which one is set.
 */
package t3.eldanex.gui.profiler;

import app.utils.connman.Connection;

public class ConnectResult {
  private Connection connection;
  private Throwable error;

  public ConnectResult(Connection connection) {
    this.connection = connection;
  }

  public ConnectResult(Throwable error) {
    this.error = error;
  }

  public boolean hasError() {
    return error != null;
  }

  public Connection getConnection() {
    return connection;
  }

  public Throwable getError() {
    return error;
  }
}
