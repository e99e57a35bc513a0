/*
 * Adapts a FindQuery into a runnable query item: the database and collection come from the find,
 * the cursor is opened by letting the find apply itself to the collection, and the command
 * document is rebuilt from the find's parts.
 */
package t3.utils.execution.model;

import com.mongodb.client.MongoCursor;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.query.model.FindQuery;

/**
 * A SQL statement that maps onto a plain find: filter, projection, sort, skip and limit. Results
 * are shown in a regular documents view that pages through the find.
 */
public class SqlQuery extends QueryItem {

    private final FindQuery find;

    public SqlQuery(Connection connection, FindQuery find) {
        super(connection, find.getDatabase(), find.getCollection());
        this.find = find;
    }

    /** The find this statement runs. */
    public FindQuery getFindQuery() {
        return find;
    }

    @Override
    public java.util.List<String> getColumnHints() {
        return find.getColumnHints();
    }

    @Override
    public Document toCommand() {
        // The filter is always included; projection and sort only when set.
        Document command = new Document("find", getCollection()).append("filter", find.getFilter());
        if (find.getProjectionDoc() != null) {
            command.append("projection", find.getProjectionDoc());
        }
        if (find.getSortDoc() != null) {
            command.append("sort", find.getSortDoc());
        }
        // Zero counts as unset, so a find with skip 0 and limit 20 yields only "limit": 20.
        if (find.getSkip() > 0) {
            command.append("skip", find.getSkip());
        }
        if (find.getLimit() > 0) {
            command.append("limit", find.getLimit());
        }
        return command;
    }

    @Override
    public MongoCursor<Document> openCursor() {
        // Opens the cursor from the find itself, so skip, limit and the rest come from the find
        // rather than from the command document.
        return find.applyTo(getConnection().getDatabase(getDatabase()).getCollection(getCollection())).iterator();
    }

    /** The find in mongo shell syntax. */
    @Override
    public String toString() {
        return find.toString();
    }
}
