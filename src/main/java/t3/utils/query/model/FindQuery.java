/*
 * Holds the parts of one find: the filter is kept both as typed text and parsed, projection and
 * sort only parsed, plus skip, limit, disk use and collation. The with-methods parse through
 * JsonParser2 and throw JsonParseException2 on bad JSON. Empty projection or sort documents are
 * stored as null, which the getters, getColumnHints, applyTo and toString all read as absent.
 * applyTo hands the same settings to the driver for a given collection, and toString renders them
 * as shell code, so both describe one query.
 */
package t3.utils.query.model;

import org.bson.Document;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Collation;

import app.utils.connman.Connection;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * A find on one collection as the collection tab builds it: filter, projection and sort (mongo
 * shell JSON), skip, limit, disk use and collation. Built with {@link #forNamespace} and the
 * with-methods, which check the JSON as they go.
 */
public class FindQuery implements Query {

    private final Connection connection;
    private final String database;
    private final String collection;

    /**
     * The defaults match the empty filter, so text and parsed filter agree before withQuery is
     * ever called.
     */
    private String filterText = "{}";
    private Document filter = new Document();
    private Document projection;
    private Document sort;
    private int skip;
    private int limit;
    private boolean allowDiskUse;
    private Collation collation;

    private FindQuery(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public static FindQuery forNamespace(Connection connection, String database, String collection) {
        return new FindQuery(connection, database, collection);
    }

    /**
     * @param filterText filter JSON; blank means all documents
     * @param projectionText projection JSON; blank or "{}" means all fields
     * @param allowArray whether the filter may be an array (it never may for a find; kept for the
     *        callers that check pipelines with the same parser)
     */
    public FindQuery withQuery(String filterText, String projectionText, boolean allowArray) throws JsonParseException2 {
        this.filterText = filterText == null || filterText.isBlank() ? "{}" : filterText;
        // The filter is stored before the projection is parsed; if the projection JSON throws,
        // filter and filterText already hold the new values while the projection keeps its old
        // one.
        this.filter = parse(this.filterText, allowArray);
        Document parsedProjection = parse(projectionText, false);
        // An empty projection, e.g. "{}" or blank text, becomes null, which means all fields to
        // applyTo, toString and getColumnHints.
        this.projection = parsedProjection.isEmpty() ? null : parsedProjection;
        return this;
    }

    public FindQuery withSort(String sortText) throws JsonParseException2 {
        Document parsed = parse(sortText, false);
        this.sort = parsed.isEmpty() ? null : parsed;
        return this;
    }

    public FindQuery withSkip(int skip) {
        // Negative values are clamped, e.g. withSkip(-5) stores 0.
        this.skip = Math.max(0, skip);
        return this;
    }

    public FindQuery withLimit(int limit) {
        // Clamped the same way; 0 is what the driver treats as no limit.
        this.limit = Math.max(0, limit);
        return this;
    }

    public void setAllowDiskUse(boolean allowDiskUse) {
        this.allowDiskUse = allowDiskUse;
    }

    public void setCollation(Collation collation) {
        this.collation = collation;
    }

    /**
     * Blank text skips the parser and gives an empty document, which the with-methods then turn
     * into null.
     */
    private static Document parse(String text, boolean allowArray) throws JsonParseException2 {
        if (text == null || text.isBlank()) {
            return new Document();
        }
        return (Document) new JsonParser2().read(text, true, allowArray);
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

    public Document getFilter() {
        return filter;
    }

    /** The filter as typed, without surrounding white space. */
    public String getFilterTextTrimmed() {
        return filterText.trim();
    }

    /** The projection, or null for all fields. */
    public Document getProjection() {
        return projection;
    }

    /**
     * The included fields of the projection, in projection order; none without a projection.
     */
    @Override
    public java.util.List<String> getColumnHints() {
        java.util.List<String> hints = new java.util.ArrayList<>();
        if (projection != null) {
            projection.forEach((key, value) -> {
                // A field is included unless its value is Boolean false or a number whose int
                // value is 0; e.g. {name: 1, _id: 0, age: true, score: 0.5} gives [name, age],
                // since 0.5 truncates to 0.
                if (!(value instanceof Number number && number.intValue() == 0) && !Boolean.FALSE.equals(value)) {
                    hints.add(key);
                }
            });
        }
        return hints;
    }

    public Document getProjectionDoc() {
        return projection;
    }

    /** The sort, or null for natural order. */
    public Document getSortDoc() {
        return sort;
    }

    public int getSkip() {
        return skip;
    }

    /** 0 means no limit. */
    public int getLimit() {
        return limit;
    }

    public boolean isAllowDiskUse() {
        return allowDiskUse;
    }

    public Collation getCollation() {
        return collation;
    }

    /** The find as the driver runs it on the given collection. */
    public FindIterable<Document> applyTo(MongoCollection<Document> target) {
        // Skip and limit are always passed; a value of 0 means no skip and no limit to the driver.
        FindIterable<Document> find = target.find(filter).skip(skip).limit(limit).allowDiskUse(allowDiskUse);
        if (projection != null) {
            find = find.projection(projection);
        }
        if (sort != null) {
            find = find.sort(sort);
        }
        if (collation != null) {
            find = find.collation(collation);
        }
        return find;
    }

    /** The query in mongo shell syntax, e.g. db.getCollection("c").find({...}).sort({...}). */
    @Override
    public String toString() {
        // Built from the parsed filter, not the typed text; e.g. collection users, filter {"a":
        // 1}, sort {"b": -1} and limit 10 give db.getCollection("users").find({"a": 1}).sort({"b":
        // -1}).limit(10), with a zero skip or limit left out.
        StringBuilder text = new StringBuilder("db.getCollection(\"").append(collection).append("\").find(")
                .append(filter.toJson());
        if (projection != null) {
            text.append(", ").append(projection.toJson());
        }
        text.append(')');
        if (sort != null) {
            text.append(".sort(").append(sort.toJson()).append(')');
        }
        if (skip > 0) {
            text.append(".skip(").append(skip).append(')');
        }
        if (limit > 0) {
            text.append(".limit(").append(limit).append(')');
        }
        return text.toString();
    }
}
