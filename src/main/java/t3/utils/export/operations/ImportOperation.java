/*
 * Base for import tasks that hold one ImportConfig and give subclasses two shared steps.
 * openTarget checks that a database and a collection are named, then opens that collection on the
 * connection the context returns for the config's connection id. It wraps the collection in a
 * DocumentInserter set to the config's insertion mode and prepares it. mask runs every field mask
 * of the masking unit over a document. Subclasses open the target once, then pass each document
 * through mask before adding it.
 */
package t3.utils.export.operations;

import java.util.UUID;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMask;
import t3.utils.export.DocumentInserter;
import t3.utils.export.tasks.ImportTask;

/**
 * An import operation that writes documents into the collection its {@link ImportConfig} names,
 * masking the fields its masking unit lists.
 */
public abstract class ImportOperation implements ImportTask {

    private final ImportConfig config;

    protected ImportOperation(ImportConfig config) {
        this.config = config;
    }

    public ImportConfig getConfig() {
        return config;
    }

    @Override
    public UUID getTargetConnectionId() {
        return config.getConnectionId();
    }

    /** Opens the target collection and prepares it as the insertion mode asks. */
    protected DocumentInserter openTarget(Context context) throws Exception {
        if (config.getDatabase() == null || config.getDatabase().isBlank()
                || config.getCollection() == null || config.getCollection().isBlank()) {
            throw new IllegalStateException("No target collection for " + getLabel());
        }
        Connection connection = context.connection(config.getConnectionId());
        DocumentInserter inserter = new DocumentInserter(
                connection.getDatabase(config.getDatabase()).getCollection(config.getCollection()),
                config.getInsertionMode());
        // prepare runs before the inserter is returned, so callers only ever add documents to a
        // prepared inserter.
        inserter.prepare();
        return inserter;
    }

    /** Applies the masking unit's masked fields to the document. */
    protected Document mask(Document document) {
        // The list is untyped, so each entry is cast to FieldMask. The same document object is
        // changed and returned, and a unit with no masked fields leaves it untouched.
        for (Object mask : config.getMaskingUnit().getMaskedFieldList()) {
            ((FieldMask) mask).applyTo(document);
        }
        return document;
    }
}
