/*
 * A document view tied to a conflicts viewer, whose tool item is labelled "Find value" and whose
 * export action only hides the main window's operations panel.
 */
package app.restore.conflicts;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.utils.editor.TableEditorPage;
import app.utils.docsview.DocsViewBase;
import app.utils.docsview.DocsViewMode;
import t3.utils.export.ExportEvent;
import app.utils.ViewOptions;

class FindValueView extends DocsViewBase {
    final ConflictsViewer conflictsOwner;

    FindValueView(ConflictsViewer conflictsOwner,
                  Composite parent, DocsViewMode mode, TableEditorPage ancestor, ViewOptions options, int style) {
        // Set before the superclass constructor runs.
        this.conflictsOwner = conflictsOwner;
        super(parent, mode, ancestor, options, style);
    }

    @Override
    public void handleAction(ExportEvent event) {
        AppWindow root = AppWindow.getInstance();
        root.hideOperationsPanel();
    }

    @Override
    public ToolItem createToolItem(ToolBar parent) {
        // Keeps the item built by the superclass and changes only its text.
        ToolItem item = super.createToolItem(parent);
        item.setText("Find value");
        return item;
    }
}
