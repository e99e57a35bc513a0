/*
 * An ImportSource with no settings of its own; it only marks the format.
 */
package t3.utils.export.importing;

import t3.utils.export.ImportDialog;

/**
 * An import of JSON documents.
 */
public class JsonSource extends ImportSource {

    public JsonSource(ImportDialog source, ImportTarget target) {
        super(source, target);
    }
}
