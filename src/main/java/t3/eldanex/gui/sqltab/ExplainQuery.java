/*
 * Turns a parsed statement into a runnable query item once, at construction, using the tab's
 * connection and database at that moment. Later calls reuse that item, both for running and for
 * rendering its command as JSON. Statements that need aggregation become an aggregate pipeline.
 * The rest become a find, which falls back to the pipeline when building the find fails.
 */
package t3.eldanex.gui.sqltab;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.execution.model.AggregateQuery;
import t3.utils.execution.model.QueryItem;
import t3.utils.execution.model.SqlQuery;
import t3.utils.parsing.JsonParseException2;
import t3.utils.query.model.FindQuery;
import t3.utils.sql.parse.ContextOwner;

/**
 * A parsed SQL statement of a SQL tab bound to the tab's connection and database: what is run,
 * explained and shown in the "SQL Query" and "Query Code" tabs.
 */
final class ExplainQuery {

    /**
     * Relaxed, indented JSON for showing the command as readable text.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

    /** The statement's SQL text, as recorded in the history. */
    final String sql;
    private final QueryItem item;

    ExplainQuery(SqlTab tab, ContextOwner statement) {
        this.sql = statement.getSql();
        this.item = toItem(tab, statement);
    }

    private static QueryItem toItem(SqlTab tab, ContextOwner statement) {
        var connection = tab.getConnection();
        var database = tab.getDatabaseName();
        // Checked first, so a find is only built for statements that don't report needing
        // aggregation.
        if (statement.needsAggregation()) {
            return new AggregateQuery(connection, database, statement.getCollection(), statement.toPipeline());
        }
        try {
            var projection = statement.getProjection();
            var sort = statement.getSort();
            // Projection and sort are passed as null when the statement has none, while the filter
            // is converted without a null check.
            var find = FindQuery.forNamespace(connection, database, statement.getCollection())
                    .withQuery(statement.getFilter().toJson(), projection == null ? null : projection.toJson(), false)
                    .withSort(sort == null ? null : sort.toJson())
                    .withSkip(statement.getSkip())
                    .withLimit(statement.getLimit());
            return new SqlQuery(connection, find);
        } catch (JsonParseException2 e) {
            // the JSON is generated from parsed values, so it only fails for values a find can't hold
            return new AggregateQuery(connection, database, statement.getCollection(), statement.toPipeline());
        }
    }

    /** The query as the JSON command document that runs it. */
    String getQueryText() {
        // The command is rebuilt from the item on every call rather than kept as text.
        return item.toCommand().toJson(JSON);
    }

    QueryItem toQueryItem() {
        return item;
    }
}
