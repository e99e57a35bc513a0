/*
 * Asks for a search text and hands it to the active tab when that tab implements Searchable. Each
 * listener remembers the last text it searched for and offers it again the next time the dialog
 * opens. If there is no connection, or the active tab can't be searched, the user gets an info
 * message and no dialog appears.
 */
package app.eldanex.gui;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.SearchOptions;
import app.utils.gui.Searchable;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.DocumentTab;

/**
 * File &gt; Search in...: asks for a text and searches the active tab's view for it (tabs that can
 * be searched: SQL results, editors); for other tabs the user is told the tab can't be searched.
 */
class SearchListener extends SelectionAdapter {

    final MainMenu owner;
    /**
     * Starts empty and is updated only after the dialog is confirmed, so a cancelled dialog keeps
     * the previous text.
     */
    private String lastText = "";

    SearchListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // With no open connection the tab is null, which fails the Searchable test below and leads
        // to the same message.
        DocumentTab tab = owner.connection == null ? null : owner.connection.getTabManager().getActiveTab();
        if (!(tab instanceof Searchable searchable)) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Search",
                    "The current tab can't be searched. Open a tab with results or an editor first.");
            return;
        }
        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Search in " + tab.getDisplayName(),
                "Text to search for:", lastText, text -> text == null || text.isEmpty() ? "Enter a text" : null);
        if (dialog.open() != Window.OK) {
            return;
        }
        lastText = dialog.getValue();
        SearchOptions options = new SearchOptions();
        options.text = lastText;
        // The options carry only the text and the enabled flag; every other field keeps its
        // default.
        options.enabled = true;
        searchable.search(options);
    }
}
