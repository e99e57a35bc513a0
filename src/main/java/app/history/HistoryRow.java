/*
 * Pairs one stored history entry with the tab that shows it. The entry is also handed to the
 * RestoreAction base, and the table columns read it through historyEntry.
 */
package app.history;

import t3.history.restore.RestoreAction;
import t3.history.storage.entries.HistoryEntry;

/**
 * A row of the collection history table: one stored entry and what is known about restoring it.
 */
class HistoryRow extends RestoreAction {

    final CollectionHistoryTab tab;
    final HistoryEntry historyEntry;

    HistoryRow(CollectionHistoryTab tab, HistoryEntry historyEntry) {
        super(historyEntry);
        this.tab = tab;
        this.historyEntry = historyEntry;
    }
}
