/*
 * An import task that copies every document of one collection into another, masking each document
 * and writing through a DocumentInserter in the target's insertion mode. run checks that both
 * sides name a database and a collection, resolves both connections from the context, streams the
 * source and returns the inserter's written count. toMap and fromMap save and restore the pair
 * under "target" and "source" with the kind "collection".
 */
package t3.utils.export.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.utils.connman.Connection;
import t3.utils.export.DocumentInserter;

/**
 * Imports the documents of one collection into another (on the same or another connection).
 */
public class ImportPair extends ImportItem {

    private final ImportSourceSpec sourceSpec;

    public ImportPair(ImportTargetSpec targetSpec, ImportSourceSpec sourceSpec) {
        super(targetSpec);
        this.sourceSpec = sourceSpec;
    }

    public ImportSourceSpec getSourceSpec() {
        return sourceSpec;
    }

    @Override
    public String getLabel() {
        // Uses the specs' database.collection form, for example "shop.orders to backup.orders".
        return sourceSpec + " to " + getTargetSpec();
    }

    @Override
    public long run(Context context) throws Exception {
        ImportTargetSpec target = getTargetSpec();
        // Missing names fail before either connection is looked up.
        if (sourceSpec.getDatabase() == null || sourceSpec.getCollection() == null) {
            throw new IllegalStateException("No source collection selected");
        }
        if (target.getDatabase() == null || target.getCollection() == null) {
            throw new IllegalStateException("No target collection selected");
        }
        Connection source = context.connection(sourceSpec.getConnectionId());
        Connection destination = context.connection(target.getConnectionId());
        MongoCollection<Document> from = source.getDatabase(sourceSpec.getDatabase())
                .getCollection(sourceSpec.getCollection());
        // All three must match; the same database and collection names on different connections
        // are still streamed.
        boolean sameCollection = Objects.equals(sourceSpec.getConnectionId(), target.getConnectionId())
                && Objects.equals(sourceSpec.getDatabase(), target.getDatabase())
                && Objects.equals(sourceSpec.getCollection(), target.getCollection());
        // Reading a collection into itself needs the documents read before it is written to.
        Iterable<Document> documents = sameCollection ? from.find().into(new ArrayList<>()) : from.find();
        DocumentInserter inserter = new DocumentInserter(
                destination.getDatabase(target.getDatabase()).getCollection(target.getCollection()),
                target.getInsertionMode());
        // Called once before any document is added; flush runs once after the loop.
        inserter.prepare();
        long read = 0;
        for (Document document : documents) {
            // Cancelling stops reading, but documents already added are still flushed and counted.
            if (context.isCancelled()) {
                break;
            }
            inserter.add(mask(document));
            // Progress is reported every 1000 documents read. For 2500 documents it is reported at
            // 1000 and 2000, not at the end.
            if (++read % 1000 == 0) {
                context.progress("Importing " + getLabel(), read);
            }
        }
        inserter.flush();
        // The result is the inserter's written count, not the number of documents read.
        return inserter.getWritten();
    }

    @Override
    public Map toMap() {
        Map map = new java.util.HashMap();
        map.put("kind", "collection");
        map.put("target", getTargetSpec().toMap());
        map.put("source", sourceSpec.toMap());
        return map;
    }

    public static ImportPair fromMap(Map map) {
        // A missing "source" or "target" entry passes a null map to the spec's fromMap.
        return new ImportPair(ImportTargetSpec.fromMap((Map) map.get("target")),
                ImportSourceSpec.fromMap((Map) map.get("source")));
    }

}
