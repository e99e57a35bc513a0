/*
 * Record for one side of a comparison; getConnectionId returns the same UUID as connectionId().
 */
package app.lens;

import java.util.UUID;

/**
 * One side of a comparison as chosen in Data Compare &amp; Sync: connection, database and
 * collection; any may be null while not chosen.
 */
public record Endpoint(UUID connectionId, String database, String collection)
{
    public UUID getConnectionId()
    {
        return connectionId;
    }
}
