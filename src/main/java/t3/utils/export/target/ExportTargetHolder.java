/*
 * Mutable holder for one unit's collection target. The target can be replaced after the holder is
 * handed out, and it may be null.
 */
package t3.utils.export.target;

/**
 * The target chosen for one export unit; for a copy it is a collection.
 */
public class ExportTargetHolder {

    private ExportCollectionTarget collectionTarget;

    public ExportTargetHolder(ExportCollectionTarget collectionTarget) {
        this.collectionTarget = collectionTarget;
    }

    /** The collection copied to; null when the unit doesn't write to a collection. */
    public ExportCollectionTarget getCollectionTarget() {
        return collectionTarget;
    }

    /**
     * No check is made here, so null is stored as given and later read back as "no collection".
     */
    public void setCollectionTarget(ExportCollectionTarget collectionTarget) {
        this.collectionTarget = collectionTarget;
    }
}
