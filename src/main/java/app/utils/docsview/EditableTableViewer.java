/*
 * Subclasses the JFace table viewer to switch on hash lookup and to hold a focus cell manager
 * until the viewer is disposed.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer whose cells are edited in place (rows are looked up by hash, as the edited elements are
 * updated one by one).
 */
public class EditableTableViewer extends TableViewer {

    private TableViewerFocusCellManager focusCellManager;

    public EditableTableViewer(Table table) {
        super(table);
        // With hash lookup the viewer finds rows through the elements' hashCode and equals, so an
        // element must keep the same hash while it is shown.
        setUseHashlookup(true);
    }

    /**
     * Keeps the manager of the cell that has the keyboard focus (it tracks the focus while the viewer lives);
     * the focused cell is the one edited when editing starts from the keyboard.
     */
    public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
        this.focusCellManager = focusCellManager;
    }

    @Override
    protected void handleDispose(org.eclipse.swt.events.DisposeEvent event) {
        focusCellManager = null;
        super.handleDispose(event);
    }
}
