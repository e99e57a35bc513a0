/*
 * Handles the visual query builder menu entry by asking the active tab of the owner menu's
 * connection to refresh its builder layout.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.builder.VisualBuilderHost;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Collection &gt; Show Visual Query Builder: shows or hides the visual query builder of the active
 * collection tab.
 */
class VqbListener extends SelectionAdapter {

    final MainMenu owner;

    VqbListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a connection on the menu there is no tab manager to ask, so the selection is
        // ignored.
        if (owner.connection == null) {
            return;
        }
        DocumentTab tab = owner.connection.getTabManager().getActiveTab();
        // A tab that hosts no visual builder, or a null active tab, fails the instanceof test and
        // is left alone.
        if (tab instanceof VisualBuilderHost host) {
            host.refreshQueryBuilderLayout();
        }
    }
}
