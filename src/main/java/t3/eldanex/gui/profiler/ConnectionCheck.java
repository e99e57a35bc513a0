/*
 * Carries the replica-member connections gathered for a profiled connection, plus an optional
 * combined error message. A check counts as failed only when the message is non-null, whatever the
 * row list holds.
 */
package t3.eldanex.gui.profiler;

import java.util.ArrayList;
import java.util.List;

public class ConnectionCheck {
	private String errorMessage;
	private List rows = new ArrayList();

	public ConnectionCheck(List replicaConnections, String errorMessage) {
		this.rows = replicaConnections;
		this.errorMessage = errorMessage;
	}

	/**
	 * Keeps the empty list from the field initializer as its rows, so a null message here gives an
	 * error-free check with no rows.
	 */
	public ConnectionCheck(String message) {
		this.errorMessage = message;
	}

	public static ConnectionCheck empty() {
		return new ConnectionCheck(new ArrayList(), null);
	}

	public boolean hasError() {
		return (this.errorMessage != null);
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public List getRows() {
		return this.rows;
	}
}
