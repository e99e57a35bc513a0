package app.utils;

/**
 * A view bound to one database and, optionally, one collection of its connection.
 */
public interface ConnectionScope {

    /** The database the view works on; null before one is chosen. */
    String getDatabaseName();

    /** The collection the view works on; null when it works on the whole database. */
    String getCollectionName();
}
