/*
 * Adds nothing to TargetInfo. The separate type marks a value returned by
 * TargetSelectionDialog.getSelection.
 */
package t3.utils.export.destination;

import java.util.UUID;

/**
 * The collection picked in the target selection dialog.
 */
public class TargetResult extends TargetInfo {

    public TargetResult(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }
}
