package t3.utils.widgets;

import app.utils.connman.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;

/**
 * A tab that follows its collection through renames and saves its state for the next session.
 */
public interface TabLifecycle {

    /** The collection of the database of the connection was renamed to newName. */
    void onCollectionRenamed(Connection connection, ContainerNode database, CollectionNode collection, String newName);

    /** The state to reopen the tab with. */
    TabDescriptorBase saveState();
}
