/*
 * Uses the editing hook only as a click handler. When the viewer asks whether an invitation row
 * may be edited, the given action runs on the row's Invitation and the InvitationsViewer reloads
 * its list. canEdit always answers false, so no cell editor is opened and the other overrides only
 * return empty values.
 */
package elderex.access.ui;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

import t3.sharing.Invitation;

/**
 * Answers an invitation when its accept or decline cell is clicked, then reloads the list. The cell
 * itself is never edited.
 */
class InvitationEditingSupport extends EditingSupport {

    final InvitationsViewer viewer;
    final Consumer<Invitation> action;

    InvitationEditingSupport(InvitationsViewer viewer, ColumnViewer columnViewer, Consumer<Invitation> action) {
        super(columnViewer);
        this.viewer = viewer;
        this.action = action;
    }

    @Override
    protected boolean canEdit(Object element) {
        // Elements that are not invitation rows are ignored. The action runs each time canEdit is
        // asked for a row.
        if (element instanceof ResultsPanel2 row) {
            action.accept(row.getInvitation());
            viewer.refreshInvitations();
        }
        return false;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return null;
    }

    @Override
    protected Object getValue(Object element) {
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // nothing is edited
    }
}
