/*
 * Starts a named background thread on each call that reads at most limit documents. Each document
 * is converted with CommandBuilder.fromDocument and its fields are folded into one DocumentField
 * rooted at the collection name. mergeInto adds copies of missing fields and descends into
 * embedded documents that both sides have, so the first document read decides a field's shape.
 */
package t3.utils.loading.documents;

import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.command.CommandBuilder;

/**
 * Reads a few documents of a collection in the background and gives their fields as one field tree, e.g. to offer
 * the fields of a collection for picking.
 */
public class DocumentLoader {

    /**
     * Reads up to limit documents and calls back with (fields, false), or with (null, true) when the read failed.
     * The callback runs on the reading thread.
     *
     * @param merge true to give the union of the fields of all documents read, false for the first document only
     */
    public void load(Connection connection, String database, String collection, int limit, boolean merge,
            BiConsumer<DocumentField, Boolean> callback) {
        new NamedThread(() -> {
            try {
                FindIterable<Document> documents = connection.getDatabase(database).getCollection(collection).find()
                        .limit(Math.max(1, limit));
                DocumentField fields = new DocumentField(collection, "_id");
                for (Document document : documents) {
                    mergeInto(fields, CommandBuilder.fromDocument(document));
                    if (!merge) {
                        break;
                    }
                }
                callback.accept(fields, false);
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not read documents of {}.{}", database, collection);
                callback.accept(null, true);
            }
        }, "DocumentLoader").start();
    }

    /** Adds to target every field of source it lacks, going into embedded documents. */
    private static void mergeInto(ObjectField target, ObjectField source) {
        for (FieldNode child : (List<FieldNode>) source.getChildren()) {
            FieldNode existing = target.getChild(child.getName());
            if (existing == null) {
                // A copy, so the result tree shares no nodes with the converted document.
                target.addChild(child.copy());
            } else if (existing instanceof ObjectField && child instanceof ObjectField
                    && !(existing instanceof app.utils.document.ArrayField)) {
                // Both sides must be embedded documents and the existing one must not be an array.
                // For example, {a:{x:1}} then {a:{y:2}, b:3} yields a with x and y, plus b; arrays
                // keep what was read first.
                mergeInto((ObjectField) existing, (ObjectField) child);
            }
        }
    }
}
