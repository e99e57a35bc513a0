/*
 * Copies index specs, in the form listIndexes returns them, to one collection on the target
 * connection. createIndexes strips server-set fields, skips the _id index and names already taken
 * when asked to, and then sends one createIndexes command. The inner Validator checks requests
 * beforehand against the same connection and, under ABORT, against the target's existing index
 * names. Both paths reach the server through database(), which throws if the connection is closed.
 */
package t3.utils.tasks.copy.indexes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import t3.utils.export.InsertionMode;
import t3.utils.model.CollectionRef;
import t3.utils.nodes.DocumentLocation;

/**
 * Copies index definitions into one target collection. The insertion mode decides what happens
 * when the target already has an index of the same name: ABORT refuses it in validation.
 */
public class CopyJob {

    /**
     * The name the server gives the index every collection has on _id.
     */
    private static final String ID_INDEX = "_id_";

    private final Connection connection;
    private final String databaseName;
    private final String collectionName;
    private final InsertionMode insertionMode;
    private final Validator validator = new Validator();

    public CopyJob(Connection connection, String databaseName, String collectionName, InsertionMode insertionMode) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.insertionMode = insertionMode;
    }

    public Validator getValidator() {
        return validator;
    }

    /**
     * Creates the given index specs on the target with one createIndexes command.
     *
     * @param indexes specs as listIndexes returns them
     * @param skipIdIndex leave out the _id index, which every collection has already
     * @param skipExisting leave out specs whose name the target already uses
     */
    public void createIndexes(List<Document> indexes, boolean skipIdIndex, boolean skipExisting) {
        // Existing names are read once, before the loop. Without skipExisting, the empty set lets
        // every name through.
        Set<String> existing = skipExisting ? existingIndexNames() : Set.of();
        List<Document> specs = new ArrayList<>();
        for (Document index : indexes) {
            String name = index.getString("name");
            // For example, specs named _id_, a_1 and b_1, with both flags set and a_1 already on
            // the target, leave only b_1.
            if (skipIdIndex && ID_INDEX.equals(name)) {
                continue;
            }
            if (existing.contains(name)) {
                continue;
            }
            // Copied so that removing fields leaves the caller's documents untouched.
            Document spec = new Document(index);
            // Server-set fields of listIndexes output that createIndexes does not accept back.
            spec.remove("ns");
            spec.remove("v");
            specs.add(spec);
        }
        if (specs.isEmpty()) {
            // Nothing is sent when every spec was skipped.
            return;
        }
        Logger.info("Creating {} index(es) on {}.{}", specs.size(), databaseName, collectionName);
        // All specs go in one command, and an error from the server is thrown to the caller.
        database().runCommand(new Document("createIndexes", collectionName).append("indexes", specs));
    }

    private Set<String> existingIndexNames() {
        Set<String> names = new HashSet<>();
        for (Document index : database().getCollection(collectionName).listIndexes()) {
            names.add(index.getString("name"));
        }
        return names;
    }

    private MongoDatabase database() {
        // Checked on every call, so a connection closed after the job was built fails here with
        // IllegalStateException.
        if (connection == null || !connection.isConnected()) {
            throw new IllegalStateException("Target connection is not open.");
        }
        return connection.getDatabase(databaseName);
    }

    /**
     * Checks a copy request before it runs. Each check reports its problem to the given sink and
     * returns false.
     */
    public class Validator {

        /** The sources must be indexes of other collections than the target. */
        public boolean validate(List<CollectionRef> sources, CollectionRef target, Consumer<String> onError) {
            if (connection == null || !connection.isConnected()) {
                onError.accept("The target connection is not open.");
                return false;
            }
            for (CollectionRef source : sources) {
                // The first source that is the target itself stops validation.
                if (source.isSameCollection(target)) {
                    onError.accept("Indexes cannot be copied onto the collection they come from: " + target + ".");
                    return false;
                }
            }
            return true;
        }

        /** One index spec against the target: needs a key and a name, and its name must be free under ABORT. */
        public boolean validate(Document index, DocumentLocation destination, Consumer<String> onError) {
            String name = index.getString("name");
            // A spec without a name, or whose key is not an embedded document, is refused whatever
            // the mode.
            if (name == null || !(index.get("key") instanceof Document)) {
                onError.accept("Index " + name + " has no valid key specification.");
                return false;
            }
            // _id_ skips the name check, so ABORT never refuses it.
            if (ID_INDEX.equals(name)) {
                return true;
            }
            // Lists the indexes of this job's collection on every call. destination supplies only
            // the names in the message.
            if (insertionMode == InsertionMode.ABORT && existingIndexNames().contains(name)) {
                onError.accept("An index named " + name + " already exists in "
                        + destination.getDatabaseName() + "." + destination.getCollectionName() + ".");
                return false;
            }
            return true;
        }
    }
}
