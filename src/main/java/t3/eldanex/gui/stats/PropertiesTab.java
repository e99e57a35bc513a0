/*
 * Reads the properties of one index into a single document and hands it to StatsTab as its only
 * answer, so the tab lists it field by field. The read merges three sources in a fixed order: the
 * definition from listIndexes, the size from collStats indexSizes, then the access counts from
 * $indexStats. Only the listIndexes call is allowed to fail the whole read. The other two are
 * caught and logged at debug level, so their fields are just missing from the result.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;

/**
 * The properties tab of one index: its definition (listIndexes), its size (collStats indexSizes)
 * and its use since the server started ($indexStats), read for the database and collection set on it.
 */
public class PropertiesTab extends StatsTab {

    /**
     * Kept for getIndexName only; the reader lambda takes the index name from the constructor
     * parameter instead.
     */
    private final String indexName;

    public PropertiesTab(Composite parent, Connection connection, String indexName) {
        // The lambda uses the parameter because fields cannot be read before super returns;
        // wrapping the one document in List.of makes StatsTab choose its field-per-row layout.
        super(parent, connection, (conn, database, collection) -> List.of(read(conn, database, collection, indexName)));
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    /** One answer with the index's fields; figures the server does not give are left out. */
    static Document read(Connection connection, String database, String collection, String indexName) {
        var coll = connection.getDatabase(database).getCollection(collection);
        // The name goes in first, so even an index that listIndexes does not return still yields a
        // one-field answer.
        Document properties = new Document("name", indexName);
        for (Document index : coll.listIndexes()) {
            if (indexName.equals(index.getString("name"))) {
                // Every other field of the matching definition (key, version, options) is copied
                // after the name, in the server's order.
                index.forEach((key, value) -> {
                    if (!"name".equals(key)) {
                        properties.append(key, value);
                    }
                });
            }
        }
        try {
            Document stats = connection.getDatabase(database).runCommand(new Document("collStats", collection));
            // The size is added only when collStats returns an indexSizes sub-document that has an
            // entry for this index name.
            if (stats.get("indexSizes") instanceof Document sizes && sizes.get(indexName) != null) {
                properties.append("size", sizes.get(indexName));
            }
        } catch (RuntimeException e) {
            Logger.debug(e, "collStats failed for {}.{}", database, collection);
        }
        try {
            // $indexStats yields one document per index; the $match keeps only this name, and only
            // the first result's accesses sub-document is used.
            List<Document> usage = coll.aggregate(List.of(new Document("$indexStats", new Document()),
                    new Document("$match", new Document("name", indexName)))).into(new ArrayList<>());
            if (!usage.isEmpty() && usage.get(0).get("accesses") instanceof Document accesses) {
                properties.append("accesses", accesses);
            }
        } catch (RuntimeException e) {
            Logger.debug(e, "$indexStats failed for {}.{}", database, collection);
        }
        return properties;
    }
}
