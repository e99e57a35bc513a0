/*
 * Reads up to a limit of documents from a collection and keeps each one as a document tree. It
 * also deep-merges all of them into one document, from which a FieldPath schema is built. All of
 * this work happens in the constructor as the samples are read, so the getters only return
 * results. An empty collection gives a schema root with an empty field list.
 */
package t3.utils.sqlexport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import app.utils.QueryBuilder;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.sqlexport.model.ExportFieldList;
import t3.utils.sqlexport.model.FieldPath;

/**
 * Reads sample documents of a collection and the fields found in them, which new mappings are made
 * from: embedded documents and arrays of documents of all samples are merged, so a field present
 * in any sample is found.
 */
public final class DocumentSampler {

    /**
     * Cap on the size of a merged array, counted over the elements appended from all samples, so
     * the merged document stays bounded however many samples share an array field.
     */
    private static final int MERGED_ARRAY_LIMIT = 200;

    private final List<DocumentField> documents = new ArrayList<>();
    private final FieldPath schema;

    private DocumentSampler(String collection, List<Document> samples) {
        Document merged = new Document();
        for (Document sample : samples) {
            documents.add(CommandBuilder.fromDocument(sample));
            merge(merged, sample);
        }
        // Without samples no merged tree is built, and the root carries only the collection name
        // with no fields.
        schema = samples.isEmpty() ? new FieldPath(null, collection, new ExportFieldList())
                : QueryBuilder.buildFromNode(collection, CommandBuilder.fromDocument(merged), false, false, true);
    }

    /** Reads at most limit documents (50 when 0 or less) of the collection. */
    public static DocumentSampler sample(app.utils.connman.Connection connection, String database, String collection, int limit) {
        List<Document> samples = new ArrayList<>();
        // A limit of 0 or less means 50. find() has no filter or sort, so the documents come in
        // the server's natural order.
        connection.getDatabase(database).getCollection(collection).find().limit(limit > 0 ? limit : 50).into(samples);
        return new DocumentSampler(collection, samples);
    }

    /** The sampled documents as document trees. */
    public List<DocumentField> getDocuments() {
        return documents;
    }

    /** The fields of all samples, as the root of a schema whose type is its field list. */
    public FieldPath getSchema() {
        return schema;
    }

    /**
     * Merges one sample into the running result; for example, {a:1,b:{x:1}} then {a:2,b:{y:2}}
     * gives {a:1,b:{x:1,y:2}}. Any clash not handled below, such as two scalars or a scalar
     * against a document, keeps the value seen first.
     */
    private static void merge(Document into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object existing = into.get(entry.getKey());
            Object value = entry.getValue();
            // A missing key and a key holding null are treated alike, so a later non-null value
            // replaces an earlier null.
            if (!into.containsKey(entry.getKey()) || existing == null) {
                into.put(entry.getKey(), copy(value));
            } else if (existing instanceof Document target && value instanceof Map<?, ?> map) {
                merge(target, (Map<String, Object>) map);
            } else if (existing instanceof List<?> target && value instanceof List<?> list) {
                List<Object> elements = (List<Object>) target;
                for (Object element : list) {
                    if (elements.size() >= MERGED_ARRAY_LIMIT) {
                        break;
                    }
                    elements.add(copy(element));
                }
            }
        }
    }

    /**
     * Deep copy of maps and lists, so that appending into merged arrays never changes the sample
     * documents. Other values are kept as the same objects.
     */
    private static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Document document = new Document();
            merge(document, (Map<String, Object>) map);
            return document;
        }
        if (value instanceof List<?> list) {
            List<Object> elements = new ArrayList<>();
            for (Object element : list) {
                elements.add(copy(element));
            }
            return elements;
        }
        return value;
    }

}
