package t3.utils.sampling;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.bson.Document;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * Reads a sample of a collection's documents and makes one document of them whose fields are all the fields
 * found (used to propose field names).
 */
public interface SampleFetcher {

    /**
     * Samples up to size documents off the UI thread and gives the callback the merged sample document, or the
     * error.
     */
    void sample(Connection connection, String database, String collection, int size,
            BiConsumer<DocumentField, Throwable> callback);

    /**
     * One document with every field of the first limit documents, each counted once (embedded documents merged the same way);
     * a field keeps the value it has in the first document that has it. Sorted puts the fields in name order,
     * otherwise they keep the order they were found in.
     */
    static DocumentField sampleDocument(Collection<?> documents, boolean sorted, int limit) {
        // Document keeps insertion order, so unsorted output lists fields in the order they were
        // first met.
        Document merged = new Document();
        int count = 0;
        // the same document given more than once (e.g. the root of several of its fields) counts once
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object document : documents) {
            if (!seen.add(document)) {
                continue;
            }
            // Checked after the duplicate test, so repeats don't use up the limit, but items of
            // other types do; e.g. with limit 2 the third distinct item ends the loop, and a limit
            // of 0 or less gives an empty document.
            if (count++ >= limit) {
                break;
            }
            if (document instanceof ObjectField field) {
                merge(merged, CommandBuilder.toDocument(field));
            } else if (document instanceof Document plain) {
                merge(merged, plain);
            }
        }
        return CommandBuilder.fromDocument(sorted ? sort(merged) : merged);
    }

    private static void merge(Document target, Document source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            // A key that is already present counts even when its value is null, so a later
            // non-null value never replaces it.
            if (!target.containsKey(entry.getKey())) {
                // embedded documents are copied, since later documents are merged into them
                target.put(entry.getKey(), entry.getValue() instanceof Document document ? copy(document) : entry.getValue());
            } else if (existing instanceof Document into && entry.getValue() instanceof Document from) {
                // Only two embedded documents are merged; in any other case the first value stays,
                // e.g. a: 1 followed by a: {b: 2} keeps a: 1.
                merge(into, from);
            }
        }
    }

    private static Document copy(Document document) {
        Document copy = new Document();
        // Only nested Documents are copied; lists and other values are shared with the source.
        document.forEach((key, value) -> copy.put(key, value instanceof Document nested ? copy(nested) : value));
        return copy;
    }

    private static Document sort(Document document) {
        Document sorted = new Document();
        // TreeMap orders keys by String comparison, so upper-case names come before lower-case
        // ones, e.g. "Zip" before "age"; documents inside lists stay unsorted.
        for (Map.Entry<String, Object> entry : new TreeMap<>(document).entrySet()) {
            sorted.put(entry.getKey(), entry.getValue() instanceof Document nested ? sort(nested) : entry.getValue());
        }
        return sorted;
    }
}
