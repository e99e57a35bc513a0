/*
 * Represents one index as a child of an IndexGroup; every database and collection lookup goes
 * through that folder's parent collection.
 */
package t3.utils.tree;

/**
 * An index of a collection in the connection tree, inside the collection's "Indexes" folder.
 */
public class IndexNode extends ConnectionTab {

    private final boolean hidden;
    /**
     * Server-listed indexes are dropped on invalidate; those added through the public constructor
     * stay until they are removed.
     */
    private final boolean fromServer;

    /**
     * An index added to the tree after it was created.
     */
    public IndexNode(IndexSpec spec, IndexGroup parent) {
        // An added node is not from the server, so a refresh keeps it and fetchChildren will not
        // add a second node with the same name.
        this(spec, parent, false);
    }

    IndexNode(IndexSpec spec, IndexGroup parent, boolean fromServer) {
        super(spec.getName(), parent);
        this.hidden = spec.isHidden();
        this.fromServer = fromServer;
    }

    @Override
    protected boolean isFromServer() {
        return fromServer;
    }

    public String getIndexName() {
        return getName();
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The "Indexes" folder this index is in.
     */
    public IndexGroup getGroup() {
        return (IndexGroup) getParent();
    }

    public IndexGroup getParentNode() {
        return getGroup();
    }

    /**
     * The collection of this index.
     */
    public CollectionTarget getCollection() {
        // Every lookup below goes through here, so each one follows the current parent links.
        return getGroup().getNode();
    }

    public ContainerNode getDatabase() {
        return getCollection().getDatabase();
    }

    public String getDatabaseName() {
        return getCollection().getDatabaseName();
    }

    public String getCollectionName() {
        return getCollection().getName();
    }
}
