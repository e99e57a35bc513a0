/*
 * Hands File > Load to the active tab when that tab can open files.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.FileEditor;
import t3.utils.files.FileActions;
import t3.utils.swt.tabs.DocumentTab;

/**
 * File > Load > Load file: lets the active editor tab (IntelliShell, SQL...) open a file; other
 * tabs ignore it.
 */
class LoadFileListener extends SelectionAdapter {

    final MainMenu owner;

    LoadFileListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a connection there is no tab manager to ask.
        if (owner.connection == null) {
            return;
        }
        DocumentTab tab = owner.connection.getTabManager().getActiveTab();
        // Only a tab implementing FileEditor can take a file. Any other active tab, or none,
        // leaves the item without effect.
        if (tab instanceof FileEditor editor) {
            FileActions.openFile(editor);
        }
    }
}
