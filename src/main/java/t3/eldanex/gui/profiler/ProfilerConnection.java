package t3.eldanex.gui.profiler;

import app.utils.connman.Connection;

/**
 * Stores the profiled connection and the connection that is currently
 * targeted, which can be switched.
 */
class ProfilerConnection {
  /**
   * Both start as the same connection; only the target can be switched later, while the profiled
   * connection stays fixed.
   */
  private Connection profiledConnection;
  private Connection targetConnection;

  public ProfilerConnection(Connection connection) {
    this.profiledConnection = connection;
    targetConnection = connection;
  }

  public Connection getProfiledConnection() {
    return profiledConnection;
  }

  public Connection getTargetConnection() {
    return targetConnection;
  }

  public void setTargetConnection(Connection targetConnection) {
    this.targetConnection = targetConnection;
  }
}
