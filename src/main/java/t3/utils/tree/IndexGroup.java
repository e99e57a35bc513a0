/*
 * Lists a collection's indexes: on first use it asks the server for them and adds one IndexNode
 * for each named entry. These nodes are marked as coming from the server, so invalidate drops them
 * and the next load reads them again.
 */
package t3.utils.tree;

import org.bson.Document;

import app.utils.connman.Connection;

/**
 * The "Indexes" folder of a collection in the connection tree; its children are the collection's
 * indexes as the server lists them.
 */
public class IndexGroup extends ConnectionTab {

    public static final String NAME = "Indexes";

    public IndexGroup(CollectionTarget collection) {
        super(NAME, collection);
    }

    /**
     * The collection whose indexes these are.
     */
    public CollectionTarget getNode() {
        // Casts the parent, so the folder must be built under a CollectionTarget.
        return (CollectionTarget) getParent();
    }

    public CollectionTarget getCollectionTarget() {
        return getNode();
    }

    @Override
    protected void fetchChildren(Connection connection) {
        CollectionTarget collection = getNode();
        for (Document index : connection.getDatabase(collection.getDatabaseName()).getCollection(collection.getName()).listIndexes()) {
            String name = index.getString("name");
            if (name != null && existingChild(name, IndexNode.class) == null) {
                // hidden is true only when the entry's "hidden" field is Boolean true; a missing
                // field means the index is shown as visible.
                new IndexNode(new IndexSpec(name, Boolean.TRUE.equals(index.getBoolean("hidden"))), this, true);
            }
        }
    }
}
