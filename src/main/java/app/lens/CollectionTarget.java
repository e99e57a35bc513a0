package app.lens;

/**
 * A collection of a connection.
 *
 * @param connectionId the id of the connection
 * @param database the database
 * @param collection the collection
 */
public record CollectionTarget(String connectionId, String database, String collection) {

}
