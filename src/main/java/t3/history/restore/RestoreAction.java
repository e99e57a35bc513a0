/*
 * Pairs a stored history entry with its conflict status.
 */
package t3.history.restore;

import t3.history.storage.entries.HistoryEntry;

/**
 * A history entry that can be restored, with what is known about its restore conflicts.
 */
public class RestoreAction {

    public final HistoryEntry params;
    /**
     * Volatile, so a status set on another thread is seen by readers; it starts as not checked.
     */
    public volatile ConflictStatus status = ConflictStatus.NOT_DEFINED;

    public RestoreAction(HistoryEntry params) {
        this.params = params;
    }
}
