/*
 * Saves the active tab's text to its own file, through the shared file actions. Only tabs that
 * implement FileEditor take part; with no open connection, or with any other active tab, nothing
 * happens.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.FileEditor;
import t3.utils.files.FileActions;
import t3.utils.swt.tabs.DocumentTab;

/**
 * File &gt; Save &gt; Save file: lets the active editor tab (IntelliShell, SQL...) save its text to
 * its file; other tabs ignore it.
 */
class SaveFileListener extends SelectionAdapter {

    final MainMenu owner;

    SaveFileListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a connection there is no tab manager to ask for the active tab.
        if (owner.connection == null) {
            return;
        }
        DocumentTab tab = owner.connection.getTabManager().getActiveTab();
        if (tab instanceof FileEditor editor) {
            FileActions.saveFile(editor);
        }
    }
}
