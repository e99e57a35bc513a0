/*
 * Base of import tasks that know their target spec; it supplies the target connection id and
 * applies the target's masking to documents.
 */
package t3.utils.export.model;

import java.util.UUID;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMask;
import t3.utils.export.tasks.ImportTask;

/**
 * An import unit that writes into the collection of its {@link ImportTargetSpec}.
 */
public abstract class ImportItem implements ImportTask {

    private final ImportTargetSpec targetSpec;

    protected ImportItem(ImportTargetSpec targetSpec) {
        this.targetSpec = targetSpec;
    }

    public ImportTargetSpec getTargetSpec() {
        return targetSpec;
    }

    @Override
    public UUID getTargetConnectionId() {
        return targetSpec.getConnectionId();
    }

    /** Applies the target's masked fields to the document. */
    protected Document mask(Document document) {
        // Each list entry is cast to FieldMask and applied in list order, changing the document in
        // place; the same document object is returned.
        for (Object mask : targetSpec.getMaskingUnit().getMaskedFieldList()) {
            ((FieldMask) mask).applyTo(document);
        }
        return document;
    }
}
