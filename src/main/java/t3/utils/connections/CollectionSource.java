package t3.utils.connections;

import java.util.UUID;

import app.utils.connman.Connection;

/**
 * Gives the open connections of the application by id.
 */
public interface CollectionSource {

    /** The open connection with the id; with connect, it is opened when it isn't yet. Null when unknown. */
    Connection findConnection(UUID id, boolean connect);
}
