/*
 * Opens profiler connections and, for replica sets, one extra connection to each other member.
 * connect either completes its future immediately, on a null config or a setup exception, or hands
 * the future to a worker thread. validateConnection takes an opened connection and, when it
 * belongs to a replica set with several members, connects to the rest through connectMember and
 * gathers the connections and error texts into a ConnectionCheck. Exceptions in these paths are
 * caught and turned into outcome objects rather than thrown to the caller.
 */
package t3.eldanex.gui.profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ConnectionManager;
import t3.utils.connman.hosts.Server;
import t3.eldanex.gui.profiler.model.ProfilerMessages;

/**
 * Opens profiler connections on a worker thread; outcomes arrive through the CompletableFuture
 * inside ConnectTask.
 */
public class QueryConnector
{
	/**
	 * Always returns at once. The task's future is either already complete or is completed later
	 * by the worker.
	 */
	public ConnectTask connect(final ConnectionConfig connectionConfig, final ProfilerConnection profilerConnection) {
		final CompletableFuture<ConnectOutcome> result = new CompletableFuture<ConnectOutcome>();
		try {
			// Read before the null-config check, so an exception from this lookup ends in the
			// catch below as an error outcome, not as a cancellation.
			final Server server = profilerConnection.getProfiledConnection().getServer();
			if (connectionConfig == null) {
				// A null config is treated as the user cancelling. The future is completed with an
				// error so it never stays pending.
				result.complete(new ConnectOutcome(new RuntimeException("Cancellation by user")));
				return new ConnectTask(result);
			}
			final ConnectWorker connectWorker = new ConnectWorker(this, server, connectionConfig, profilerConnection, result);
			final NamedThread th = new NamedThread(connectWorker, "QueryProfilerConnector");
			th.start();
			// Only this path keeps the thread in the task alongside the future. Both immediate
			// paths pass the future alone.
			return new ConnectTask(result, th);
		}
		catch (Exception ex) {
			Logger.error((Throwable)ex);
			result.complete(new ConnectOutcome(ex));
			return new ConnectTask(result);
		}
	}

	/**
	 * Opens one connection to a single member with the shared config. A ConnectionException is
	 * rewrapped with a message naming the member. Any other exception is logged and returned
	 * unchanged.
	 */
	private ConnectResult connectMember(final Server member, final ConnectionConfig connectionConfig) {
		final ConnectionManager cm = ConnectionManager.getInstance();
		if (connectionConfig == null) {
			return new ConnectResult(new RuntimeException("Cancellation by user"));
		}
		try {
			final Connection con = cm.connectTo(connectionConfig, null, member);
			return new ConnectResult(con);
		}
		catch (ConnectionException he) {
			return new ConnectResult(new RuntimeException(String.format(ProfilerMessages.ERROR_CONNECTING_REPLICA_MEMBER.getMessage(), member.toString(), he.getMessage())));
		}
		catch (Exception ex) {
			Logger.error((Throwable)ex);
			return new ConnectResult(ex);
		}
	}

	/**
	 * A connection counts as a replica set only when it says so and lists more than one member.
	 * Anything else gets an error-free check with empty rows. An exception during the inspection
	 * or the member connections becomes a check carrying its message.
	 */
	final ConnectionCheck validateConnection(final ConnectionConfig connectionConfig, final Connection connection) {
		if (null == connection) {
			return new ConnectionCheck("Not valid connection - null");
		}
		try {
			final boolean validReplSet = connection.isReplicaSet() && null != connection.getReplicaMembers() && connection.getReplicaMembers().size() > 1;
			if (validReplSet) {
				return connectReplicaMembers(connectionConfig, connection);
			}
			return new ConnectionCheck(null);
		}
		catch (Exception ex) {
			Logger.error((Throwable)ex);
			return new ConnectionCheck(ex.getMessage());
		}
	}

	/**
	 * The member equal to the connection's own server is skipped: with three members listed, two
	 * connections are attempted. Each failure is logged and its message kept, and members that did
	 * connect are still returned.
	 */
	private ConnectionCheck connectReplicaMembers(final ConnectionConfig connectionConfig, final Connection connection) {
		final List<String> errors = new ArrayList<String>();
		final List<Connection> connections = (List<Connection>)new ArrayList();
		for (final Server member : (List<Server>)connection.getReplicaMembers()) {
			if (member.equals(connection.getServer())) {
				continue;
			}
			final ConnectResult connectResult = this.connectMember(member, connectionConfig);
			if (connectResult.hasError()) {
				Logger.error(String.format("Query Profiler: Connection to replica set member \"%s\" is failed.", member.toString()), new Object[] { connectResult.getError() });
				errors.add(connectResult.getError().getMessage());
			}
			else {
				connections.add(connectResult.getConnection());
			}
		}
		String errorMessage = null;
		if (CollectionUtils.isNotEmpty(errors)) {
			// Messages are separated by blank lines. With no failures the message stays null, so
			// the check reports no error.
			errorMessage = StringUtils.join((Iterable)errors, "\n\n\n");
		}
		return new ConnectionCheck(connections, errorMessage);
	}
}
