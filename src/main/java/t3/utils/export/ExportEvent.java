/*
 * Event whose only content is its source, the view the export's documents came from.
 */
package t3.utils.export;

import java.util.EventObject;

/**
 * Sent to a view when an export of its documents finished.
 */
public class ExportEvent extends EventObject {

    public ExportEvent(Object source) {
        super(source);
    }
}
