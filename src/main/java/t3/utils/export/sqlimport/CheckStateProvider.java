/*
 * Reports each row's checked state from isIncluded and grays the rows that aren't selectable.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Checks the rows of the columns that are imported.
 */
class CheckStateProvider implements ICheckStateProvider {

    final SqlImportTab tab;

    CheckStateProvider(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public boolean isChecked(Object element) {
        // Elements must be EditorFactory rows; anything else fails the cast.
        return ((EditorFactory) element).isIncluded();
    }

    @Override
    public boolean isGrayed(Object element) {
        return !((EditorFactory) element).isSelectable();
    }
}
