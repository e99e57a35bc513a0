/*
 * Saves the active tab's text to a file the user picks, through the shared file actions. Only tabs
 * that implement FileEditor take part; with no open connection, or with any other active tab,
 * nothing happens.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.FileEditor;
import t3.utils.files.FileActions;
import t3.utils.swt.tabs.DocumentTab;

/**
 * File &gt; Save &gt; Save file as: lets the active editor tab (IntelliShell, SQL...) save its text to
 * a file the user picks; other tabs ignore it.
 */
class SaveFileAsListener extends SelectionAdapter {

    final MainMenu owner;

    SaveFileAsListener(MainMenu owner) {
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
            FileActions.saveFileAs(editor);
        }
    }
}
