/*
 * Copies a profile document's fields into itself and remembers where it came from. toQuery
 * rebuilds a profiled find as a FindQuery on that connection and database; it returns the raw
 * command for anything else or when rebuilding fails.
 */
package t3.utils.aggregation.core;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.query.model.FindQuery;

/**
 * An entry of system.profile (one profiled operation) with the connection and database it was read from, so
 * that the operation can be shown as code and opened again.
 */
public class ProfileEntry extends Document {

    /**
     * Transient, so Java serialization leaves out the connection but keeps the document fields.
     */
    private final transient Connection connection;
    private final String database;

    public ProfileEntry(Document entry, Connection connection, String database) {
        super(entry);
        this.connection = connection;
        this.database = database;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    /** The command the operation ran, or an empty document. */
    public Document getCommand() {
        Document command = get("command", Document.class);
        return command == null ? new Document() : command;
    }

    /**
     * A profiled find as a {@link FindQuery} (so it can be opened in a collection tab or IntelliShell); any other
     * operation as its command.
     */
    public Object toQuery() {
        Document command = getCommand();
        // Only a find whose value is a collection name string is rebuilt.
        if (command.get("find") instanceof String collection) {
            try {
                // A missing filter, projection or sort becomes "{}" through json.
                FindQuery query = FindQuery.forNamespace(connection, database, collection)
                        .withQuery(json(command.get("filter")), json(command.get("projection")), false)
                        .withSort(json(command.get("sort")));
                // Any numeric type is accepted and truncated to int; when skip or limit is absent,
                // the query is left unchanged.
                if (command.get("skip") instanceof Number skip) {
                    query.withSkip(skip.intValue());
                }
                if (command.get("limit") instanceof Number limit) {
                    query.withLimit(limit.intValue());
                }
                return query;
            } catch (Exception e) {
                Logger.warn(e, "Cannot read the profiled find " + command.toJson());
            }
        }
        return command;
    }

    private static String json(Object value) {
        // Values that are not documents, null included, map to an empty JSON object.
        return value instanceof Document document ? document.toJson() : "{}";
    }
}
