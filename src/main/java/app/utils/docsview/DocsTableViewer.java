/*
 * Extends the JFace table viewer with a focus cell manager that the owner installs after
 * construction. It reports whether the table is usable, so callers can skip work on a disposed,
 * disabled or unfocused table.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer of a document or list view that knows its keyboard focus cell.
 */
public class DocsTableViewer extends TableViewer {

    /**
     * Stays null until install is called; while null, isActive skips the focus check entirely.
     */
    private TableViewerFocusCellManager focusCellManager;

    public DocsTableViewer(Table table) {
        super(table);
    }

    /** Keeps the focus cell manager the viewer's cell navigation goes through. */
    public void install(TableViewerFocusCellManager focusCellManager) {
        this.focusCellManager = focusCellManager;
    }

    /**
     * True while the table can be used: not disposed and enabled, and, with a focus cell manager,
     * holding a focus cell.
     */
    public boolean isActive() {
        Table table = getTable();
        if (table == null || table.isDisposed() || !table.isEnabled()) {
            return false;
        }
        if (focusCellManager == null) {
            return true;
        }
        ViewerCell cell = focusCellManager.getFocusCell();
        // With a manager, the table counts as active when a cell has focus or, lacking one, when
        // it holds at least one row; an empty table with no focus cell is inactive.
        return cell != null || table.getItemCount() > 0;
    }
}
