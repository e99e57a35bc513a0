/*
 * Forwards File > Open SQL to the window's runInCurrentTab, passing the shell menu id so the
 * opened tab knows which menu started it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * File &gt; Open SQL: opens a SQL query tab for the tree selection, like the toolbar's SQL button,
 * with the shell menu as telemetry source.
 */
class SqlListener extends SelectionAdapter {

    final MainMenu owner;

    SqlListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.runInCurrentTab(MainMenu.shellMenuId);
    }
}
