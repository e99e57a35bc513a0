/*
 * Holds what one index's properties tab needs and builds the panel on demand in a given
 * TabContainer. The window and title are exposed to the code that opens the tab.
 */
package app.eldanex.gui;

import app.utils.connman.Connection;
import t3.eldanex.gui.stats.PropertiesTab;
import t3.utils.swt.tabs.TabContainer;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

/** What the index properties tab of one index is made from: window, title, connection and the index. */
final class IndexPropertiesTabCreator {

    private final AppWindow appWindow;
    private final String title;
    private final Connection connection;
    /**
     * This field and the collection below are optional. When one is null, create leaves that
     * setting of the panel untouched.
     */
    private final ContainerNode database;
    private final CollectionTarget collection;
    private final String indexName;

    IndexPropertiesTabCreator(AppWindow appWindow, String title, Connection connection, ContainerNode database,
            CollectionTarget collection, String indexName) {
        this.appWindow = appWindow;
        this.title = title;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        this.indexName = indexName;
    }

    AppWindow getAppWindow() {
        return appWindow;
    }

    String getTitle() {
        return title;
    }

    /** The properties panel of the index in the container, set to the index's database and collection. */
    PropertiesTab create(TabContainer container) {
        // The panel is bound to the connection and index name first. Database and collection are
        // set afterwards, and only when known.
        PropertiesTab panel = new PropertiesTab(container, connection, indexName);
        if (database != null) {
            panel.setDatabase(database.getName());
        }
        if (collection != null) {
            panel.setCollection(collection.getName());
        }
        return panel;
    }
}
