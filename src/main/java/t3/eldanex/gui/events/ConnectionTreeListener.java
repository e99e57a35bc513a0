package t3.eldanex.gui.events;

import app.utils.connman.Connection;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;

/**
 * A tab told about changes made through the connection tree: a collection renamed, or documents
 * of a collection changed.
 */
public interface ConnectionTreeListener {

    /**
     * The collection revised of database original on the connection is now called collName.
     */
    void refreshOnCollectionUpdate(Connection updated, ContainerNode original, CollectionNode revised, String collName);

    /** Documents of the collection (all collections of the database when collName is null) changed. */
    void onDocumentChanged(Connection updated, String dbName, String collName);
}
