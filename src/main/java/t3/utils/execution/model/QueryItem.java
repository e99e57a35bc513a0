/*
 * Base for runnable queries bound to one connection, database and collection, all fixed at
 * construction. Subclasses supply the server command document and open the cursor from these
 * shared fields, so a subclass never has to store its own target.
 */
package t3.utils.execution.model;

import com.mongodb.client.MongoCursor;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.query.model.Query;

/**
 * A query ready to run on one collection of a connection: a find or an aggregation, as the SQL tab
 * builds them from a statement. Its text is the query as a JSON command document.
 */
public abstract class QueryItem implements Query {

    private final Connection connection;
    private final String database;
    private final String collection;

    /**
     * The three values are stored as given; nothing here checks them for null.
     */
    protected QueryItem(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The query as the command document the server runs (find or aggregate). */
    public abstract Document toCommand();

    /** Runs the query and returns its open cursor; the caller closes it. */
    public abstract MongoCursor<Document> openCursor();
}
