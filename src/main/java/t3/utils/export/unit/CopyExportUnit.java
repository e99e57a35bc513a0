/*
 * An ExportUnit that also carries the InsertionMode used when documents are written into the
 * target collection. The mode can be set at construction or changed later, and getInsertionMode
 * returns null until a caller chooses one.
 */
package t3.utils.export.unit;

import t3.utils.export.InsertionMode;
import t3.utils.export.source.ExportSource;
import t3.utils.export.target.ExportTargetHolder;

/**
 * An export unit that copies documents into another collection, with what to do when a document
 * with the same _id is there already.
 */
public class CopyExportUnit extends ExportUnit {

    private InsertionMode insertionMode;

    public CopyExportUnit(ExportSource source, ExportTargetHolder targetHolder, InsertionMode insertionMode) {
        super(source, targetHolder);
        this.insertionMode = insertionMode;
    }

    /** Null when not chosen. */
    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public void setInsertionMode(InsertionMode insertionMode) {
        this.insertionMode = insertionMode;
    }
}
