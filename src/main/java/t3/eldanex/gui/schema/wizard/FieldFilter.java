/*
 * Reads the dialog's filtering flag on each call, so a refresh after the flag changes switches
 * between showing all rows and only flagged ones. Flags must be set on the FieldNodes before that
 * refresh.
 */
package t3.eldanex.gui.schema.wizard;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import app.utils.document.FieldNode;

/**
 * While the add-field dialog's filter box holds text, shows only the fields it flagged (matches and their
 * ancestors); otherwise every field.
 */
class FieldFilter extends ViewerFilter {

    final AddFieldDialog dialog;

    FieldFilter(AddFieldDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        return !dialog.filtering || ((FieldNode) element).isFlagged();
    }
}
