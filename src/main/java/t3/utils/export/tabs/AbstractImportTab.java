/*
 * Base for file import tabs: it adds nothing to ExportImportTab but the ImportFileTab marker, and
 * passes the parent, tab item and title straight through.
 */
package t3.utils.export.tabs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.tabs.ClosableTab;

/**
 * A tab that edits and runs an import of files (CSV, BSON dump folder, BSON archive).
 */
public abstract class AbstractImportTab extends ExportImportTab implements ImportFileTab {

    protected AbstractImportTab(Composite parent, ClosableTab tabItem, String title) {
        super(parent, tabItem, title);
    }
}
