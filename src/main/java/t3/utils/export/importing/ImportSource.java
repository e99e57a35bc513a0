/*
 * Immutable base that pairs a read location with an ImportTarget; subclasses add only their own
 * format's settings on top.
 */
package t3.utils.export.importing;

import t3.utils.export.ImportDialog;

/**
 * One unit of an import: where it reads (a file or the clipboard) and the collection it writes
 * to. The subclasses are the import formats.
 */
public abstract class ImportSource {

    private final ImportDialog source;
    private final ImportTarget target;

    /**
     * Either argument may be null; the constructor stores them without checks.
     */
    protected ImportSource(ImportDialog source, ImportTarget target) {
        this.source = source;
        this.target = target;
    }

    /** Where the documents are read from; null while not chosen. */
    public ImportDialog getSource() {
        return source;
    }

    /** Null while no target is chosen. */
    public ImportTarget getTarget() {
        return target;
    }
}
