/*
 * Value types that describe an aggregation run for the task server. The request record names the
 * server, database, collection and pipeline, and it carries a ManagedConnection. That
 * ManagedConnection wraps a ConnectionData holding the two ids the server identifies the
 * connection by. ManagedConnection.of is the route from a ConnectionConfig to those ids.
 */
package app.lens;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;

/**
 * An aggregation pipeline to run as a task-server task on a collection of a connection managed by
 * Access Manager.
 *
 * @param serverUrl the base URL of the task server
 * @param pipeline the pipeline as JSON text
 */
public record AggregationRequest(String serverUrl, ManagedConnection connection, String database, String collection,
    String pipeline)
{
    /**
     * The managed connection the pipeline runs on.
     */
    public record ManagedConnection(ConnectionData connectionData)
    {
        public static ManagedConnection of(ConnectionConfig config)
        {
            // The config's parent id becomes the project id, and both UUIDs are stored exactly as
            // the config returns them.
            return new ManagedConnection(new ConnectionData(config.getId(), config.getParentId()));
        }

        public ConnectionData getConnectionData()
        {
            return connectionData;
        }
    }

    /**
     * The ids the task server knows a managed connection by: its own id and its Access Manager project
     * (account) id.
     */
    public static final class ConnectionData
    {
        private final UUID id;
        private final UUID projectId;

        public ConnectionData(UUID id, UUID projectId)
        {
            this.id = id;
            this.projectId = projectId;
        }

        public UUID getId()
        {
            return id;
        }

        public UUID getProjectId()
        {
            return projectId;
        }
    }
}
