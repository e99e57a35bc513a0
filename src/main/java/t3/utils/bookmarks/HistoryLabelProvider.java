/*
 * Supplies the text for each history table row. It picks the source string by the table's sub tab
 * type and passes it through HistoryTable.formatLabel.
 */
package t3.utils.bookmarks;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.history.HistoryEntry;
import utils.collectionview.CollectionTypeId;

class HistoryLabelProvider extends ColumnLabelProvider {

    final HistoryTable table;

    HistoryLabelProvider(HistoryTable table) {
        this.table = table;
    }

    @Override
    public String getText(Object item) {
        // Anything that is not a HistoryEntry, null included, renders as an empty cell instead of
        // failing.
        if (!(item instanceof HistoryEntry)) {
            return "";
        }
        if (table.subTab instanceof QueryHistoryTab) {
            // An entry that is also a CollectionTypeId shows its display name instead of toString.
            if (item instanceof CollectionTypeId type) {
                return table.formatLabel(type.getDisplayName());
            }
            var collection = (HistoryEntry) item;
            return table.formatLabel(collection.toString());
        }
        if (table.subTab instanceof QueryBookmarkTab) {
            var node = (HistoryEntry) item;
            return table.formatLabel(node.getName());
        }
        // Any sub tab other than the history or bookmark tab is rejected when a row is rendered.
        throw new IllegalStateException("Missing sub tab implementation in History Manager Table");
    }
}
