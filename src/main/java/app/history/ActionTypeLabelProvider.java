/*
 * Labels a history row with the enum name of its entry's action type; any element that is not a
 * HistoryRow gets an empty label.
 */
package app.history;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * The "Action type" column of the collection history table: Update or Delete.
 */
class ActionTypeLabelProvider extends ColumnLabelProvider {

    final CollectionHistoryTab tab;

    ActionTypeLabelProvider(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(Object element) {
        if (!(element instanceof HistoryRow row)) {
            return "";
        }
        return row.historyEntry.getActionType().name();
    }
}
