/*
 * Places a statistics panel into a new closable tab with the caller's title; the second open
 * builds an index properties panel in the active container first and then goes through the first.
 * The panel's parent decides which container gets the tab, so creation and placement must use the
 * same container.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.stats.PropertiesTab;
import t3.eldanex.gui.stats.StatsTab;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.swt.tabs.TabManager;

/** Shows a statistics panel, made in a container of the main window, in a new tab of that container. */
final class TabOpener {

    private TabOpener() {
    }

    /** Puts the panel (made with a container as parent) into a new tab with the title and selects it. */
    static void open(AppWindow window, String title, StatsTab panel) {
        TabManager tabs = window.getTabFolder();
        Composite parent = panel.getParent();
        // A panel whose parent is not a tab container gets its tab in the active container
        // instead.
        TabContainer container = parent instanceof TabContainer c ? c : tabs.getActiveContainer();
        ClosableTab tab = tabs.createTab(container);
        tab.setShowClose(true);
        tab.setText(title);
        tab.setControl(panel);
        tabs.addTab(tab);
    }

    /** Makes the index properties panel in the active container and shows it in a new tab. */
    static PropertiesTab open(IndexPropertiesTabCreator creator) {
        TabManager tabs = creator.getAppWindow().getTabFolder();
        TabContainer container = tabs.getActiveContainer();
        // Made with the active container as parent, so open finds that same container again
        // through getParent.
        PropertiesTab panel = creator.create(container);
        open(creator.getAppWindow(), creator.getTitle(), panel);
        return panel;
    }
}
