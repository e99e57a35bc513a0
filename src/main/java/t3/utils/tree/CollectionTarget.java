/*
 * Adds what the server reports about a collection to a collection node: its listed type, whether
 * the server listed it, and access to its indexes and search indexes. The index names used by
 * hasIndex are read live from the server on every call, while the "Indexes" folder goes through
 * the tree's cached loading. The search index collection is made once and then kept in a field.
 */
package t3.utils.tree;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.search.index.SearchAccessPolicy;
import app.searchindex.SearchIndexCollection;
import app.utils.connman.Connection;

/**
 * A collection or view of a database in a connection tree, as listed by the server (or added by
 * the user as a planned target).
 */
public class CollectionTarget extends CollectionNode {

    /**
     * The type from listCollections; nodes added by the user always get "collection".
     */
    private final String type;
    /**
     * Decides whether invalidate drops the node: only nodes the server listed are removed and read
     * again.
     */
    private final boolean fromServer;
    private SearchIndexCollection searchIndexes;

    /**
     * A collection added by the user (it need not exist on the server yet).
     */
    public CollectionTarget(String name, GroupNode group) {
        super(name, group);
        this.type = "collection";
        this.fromServer = false;
    }

    CollectionTarget(String name, GroupNode group, String type) {
        super(name, group);
        this.type = type;
        this.fromServer = true;
    }

    @Override
    protected boolean isFromServer() {
        return fromServer;
    }

    public boolean isView() {
        return "view".equals(type);
    }

    /**
     * System collections ("system.*") are hidden from stats and similar views.
     */
    public boolean isHidden() {
        return getName() != null && getName().startsWith("system.");
    }

    /**
     * Kinds other than collections and views (e.g. time series) cannot be queried here.
     */
    public boolean isUnsupported() {
        // User-added nodes are typed "collection", so they are never unsupported.
        return !"collection".equals(type) && !isView();
    }

    /**
     * True when the node no longer belongs to a tree or its connection is gone.
     */
    public boolean isInvalid() {
        Connection connection = getConnection();
        return isRemoved() || connection == null || !connection.isConnected();
    }

    /**
     * True when its database cannot be read or its connection is closed.
     */
    public boolean isUnavailable() {
        ContainerNode database = getDatabase();
        // Calls ContainerNode.isUnavailable, which loads the database's children if that has not
        // happened yet, so this check can query the server.
        return isInvalid() || database == null || database.isUnavailable();
    }

    public boolean supportsIndexes() {
        return !isView();
    }

    /**
     * The "Indexes" folder of this collection (made on first use).
     */
    public synchronized IndexGroup getIndexParent() {
        // Synchronized so two threads cannot both find no folder and each add one. The IndexGroup
        // constructor registers the folder as a child, and because the folder is not from the
        // server it survives invalidate.
        IndexGroup group = existingChild(IndexGroup.NAME, IndexGroup.class);
        return group != null ? group : new IndexGroup(this);
    }

    /**
     * The tree node of the index with this name, or null.
     */
    public IndexNode findIndex(String indexName) {
        // findChild loads the folder first, so the index list is read on first use.
        ConnectionTab node = getIndexParent().findChild(indexName);
        return node instanceof IndexNode ? (IndexNode) node : null;
    }

    /**
     * Whether the collection has an index of this name on the server.
     */
    public boolean hasIndex(String indexName) {
        return listIndexNames().contains(indexName);
    }

    private List<String> listIndexNames() {
        List<String> names = new ArrayList<>();
        Connection connection = getConnection();
        // Views and nodes without a connection give an empty list, so hasIndex returns false for
        // them.
        if (connection == null || !supportsIndexes()) {
            return names;
        }
        for (Document index : connection.getDatabase(getDatabaseName()).getCollection(getName()).listIndexes()) {
            // Each name comes from the "name" field of a listIndexes entry.
            names.add(index.getString("name"));
        }
        return names;
    }

    /**
     * Search indexes are not offered on system databases and views.
     */
    public boolean getRestrictionFlag() {
        // True for views and for databases that SearchAccessPolicy.isUserDatabase rejects.
        return isView() || !SearchAccessPolicy.isUserDatabase(getDatabaseName());
    }

    /**
     * True when the server is too old for search indexes.
     */
    public Boolean getRestrictionOverride() {
        Connection connection = getConnection();
        // True when there is no connection or when SearchAccessPolicy.hasSearchPrivilege denies it
        // for this connection.
        return connection == null || !SearchAccessPolicy.hasSearchPrivilege(connection);
    }

    /**
     * The "Search Indexes" folder of this collection.
     */
    public synchronized SearchIndexCollection getSearchIndexes() {
        if (searchIndexes == null) {
            // Created on the first call and kept in this field, so later calls return the same
            // object.
            searchIndexes = new SearchIndexCollection(this);
        }
        return searchIndexes;
    }
}
