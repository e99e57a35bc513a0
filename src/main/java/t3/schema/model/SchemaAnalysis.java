/*
 * Builds a schema from documents fed one at a time through add(), which raises the document count
 * before walking the document into the root field. That order matters because SchemaField reads
 * the count as the current document's number to tell how many separate documents hold each field.
 * findField searches the finished tree by dotted path.
 */
package t3.schema.model;

import org.bson.Document;

/**
 * The schema of a collection as found in the documents scanned: the root field (the documents themselves) with
 * every field, the types each field was seen with and how often.
 */
public class SchemaAnalysis {

    /** The root field; its one type (a document) holds the top-level fields. */
    public final SchemaField root;
    private final String collection;
    private long documentCount;

    public SchemaAnalysis(String collection) {
        this.collection = collection;
        // The root field has no parent type and takes the collection name as its name; its full
        // path is empty.
        this.root = new SchemaField(this, null, collection);
    }

    /** Adds one scanned document to the schema. */
    public void add(Document document) {
        // Raised first so that the fields recorded below see this document's number.
        documentCount++;
        root.add(document);
    }

    /** The number of documents scanned. */
    public long getDocumentCount() {
        return documentCount;
    }

    public String getCollection() {
        return collection;
    }

    /** The field at the dotted path (e.g. "address.city", "tags[]"), or null. */
    public SchemaField findField(String path) {
        // Each type of the root is searched in turn; for scanned documents that is the document
        // type.
        for (SchemaValue value : root.getValues()) {
            SchemaField found = find(value, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static SchemaField find(SchemaValue value, String path) {
        for (SchemaField field : value.getFields()) {
            if (field.getFullPath().equals(path)) {
                return field;
            }
            // The search descends only into fields whose path is a prefix of the one sought, such
            // as "address" for "address.city". A field named "addr" also passes this test, but
            // nothing below it matches.
            if (path.startsWith(field.getFullPath())) {
                for (SchemaValue child : field.getValues()) {
                    SchemaField found = find(child, path);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
