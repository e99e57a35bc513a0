/*
 * Holds the result of one connection attempt: either a failure cause alone, or an opened
 * connection with its replica check. hasError tells the two apart by whether a cause was given.
 */
package t3.eldanex.gui.profiler;

import app.utils.connman.Connection;

public class ConnectOutcome {
	private Throwable error;
	private Connection connection;
	private ConnectionCheck check;

	public ConnectOutcome(Throwable error) {
		this.error = error;
	}

	public ConnectOutcome(Connection con, ConnectionCheck conCheck) {
		this.connection = con;
		this.check = conCheck;
	}

	public Connection getConnection() {
		return this.connection;
	}

	public Throwable getError() {
		return this.error;
	}

	public ConnectionCheck getCheck() {
		return this.check;
	}

	public boolean hasError() {
		return (this.error != null);
	}
}
