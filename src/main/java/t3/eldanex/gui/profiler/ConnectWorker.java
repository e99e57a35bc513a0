/*
 * Runs on a worker thread. It connects to one server, validates the connection through the
 * QueryConnector, and completes the shared future with either the connection and its check or the
 * exception. Because CompletableFuture.complete only takes effect once, whichever of this worker
 * and ConnectTask.cancel finishes first decides the outcome.
 */
package t3.eldanex.gui.profiler;

import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.connman.hosts.Server;

/**
 * Opens the profiler's own connection to one replica-set member and checks that the other members can be
 * reached, then completes the outcome.
 */
class ConnectWorker implements Runnable {

    private final QueryConnector connector;
    private final Server server;
    private final ConnectionConfig config;
    private final ProfilerConnection profilerConnection;
    private final CompletableFuture<ConnectOutcome> result;

    ConnectWorker(QueryConnector connector, Server server, ConnectionConfig config, ProfilerConnection profilerConnection,
            CompletableFuture<ConnectOutcome> result) {
        this.connector = connector;
        this.server = server;
        this.config = config;
        this.profilerConnection = profilerConnection;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // This may block for a long time; a cancel during it often ends in an exception, whose
            // outcome is then ignored.
            Connection connection = ConnectionManager.getInstance().connectTo(config, null, server);
            // Skips validation when the task was cancelled while connecting; the cancellation
            // outcome stays.
            if (result.isDone()) {
                // cancelled meanwhile
                return;
            }
            ConnectionCheck check = connector.validateConnection(config, connection);
            result.complete(new ConnectOutcome(connection, check));
        } catch (Exception e) {
            // The log names both the server and the profiled connection, since one connection can
            // have several members.
            Logger.error(e, "Query profiler: cannot connect to " + server + " of " + profilerConnection.getProfiledConnection().getDisplayName());
            // Failures are passed on as an outcome, not thrown, so waiting code does not hang.
            result.complete(new ConnectOutcome(e));
        }
    }
}
