/*
 * Represents one database and sorts what listCollections reports into its two fixed folders. Views
 * become TableEditorPage nodes in "Views", every other entry becomes a CollectionTarget in
 * "Collections", and a GridFS bucket node is added where both halves of a bucket are present. The
 * folders do no loading of their own; asking them for children runs this node's ensureLoaded.
 * Every lookup loads first, so a lookup may reach the server.
 */
package t3.utils.tree;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.Connection;

/**
 * A database in a connection tree. Its collections and views are read from the server on first
 * use and sit in the "Collections" and "Views" folders.
 */
public class ContainerNode extends ConnectionTab {

    private final GroupNode collections;
    private final GroupNode views;
    /**
     * True only for databases the server listed, so user-added databases survive the parent's
     * invalidate.
     */
    private final boolean fromServer;

    /**
     * A database node added by the user (it need not exist on the server yet).
     */
    public ContainerNode(String name, ProjectNode project) {
        this(name, project, false);
    }

    ContainerNode(String name, ProjectNode project, boolean fromServer) {
        super(name, project);
        this.fromServer = fromServer;
        // The folders are made in the constructor and are not from the server, so they stay
        // through invalidate, and getChildren lists them as Collections then Views.
        this.collections = new GroupNode("Collections", this);
        this.views = new GroupNode("Views", this);
    }

    public ProjectNode getProject() {
        return (ProjectNode) getParent();
    }

    public GroupNode getCollectionsGroup() {
        return collections;
    }

    public GroupNode getViewsGroup() {
        return views;
    }

    @Override
    protected boolean isFromServer() {
        return fromServer;
    }

    @Override
    protected void fetchChildren(Connection connection) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Document info : connection.getDatabase(getName()).listCollections()) {
            String name = info.getString("name");
            names.add(name);
            String type = info.getString("type");
            boolean view = "view".equals(type);
            GroupNode group = view ? views : collections;
            // Skips names that are already present, such as user-added nodes kept through
            // invalidate, so no duplicates appear.
            if (group.existingChild(name, CollectionTarget.class) == null) {
                if (view) {
                    // a view node keeps its definition, so it can be renamed by creating it again
                    new TableEditorPage(name, group, info.get("options", Document.class));
                } else {
                    // An entry without a type is treated as a plain collection.
                    new CollectionTarget(name, group, type == null ? "collection" : type);
                }
            }
        }
        // A GridFS bucket "x" is the pair of collections x.files and x.chunks; it gets a node of its own.
        for (String name : names) {
            // For "fs.files" the bucket is "fs"; it gets a node only if "fs.chunks" is also a
            // collection node and no bucket node of that name exists yet.
            String bucket = name.endsWith(".files") ? name.substring(0, name.length() - ".files".length()) : null;
            if (bucket != null && collections.existingChild(bucket + ".chunks", CollectionTarget.class) != null
                    && collections.existingChild(bucket, t3.utils.model.GridFsNode.class) == null) {
                new t3.utils.model.GridFsNode(bucket, collections);
            }
        }
    }

    /**
     * True when the database could not be read (e.g. no rights on it).
     */
    public boolean isUnavailable() {
        ensureLoaded();
        // A database whose listing threw keeps that error, so it stays unavailable until it is
        // invalidated.
        return getLoadError() != null;
    }

    /**
     * The collection (not view) with this name, or null.
     */
    public CollectionTarget findCollection(String name) {
        ensureLoaded();
        return collections.existingChild(name, CollectionTarget.class);
    }

    /** The collection, view or GridFS bucket node with this name in one of the database's folders, or null. */
    public t3.utils.j.DatabaseChildNode getChildNode(String name) {
        ensureLoaded();
        for (ConnectionTab group : getChildren()) {
            for (ConnectionTab child : group.getChildren()) {
                // Looks through both folders and returns the first CollectionNode with a matching
                // name; a null name finds nothing.
                if (child instanceof CollectionNode node && name != null && name.equals(node.getName())) {
                    return node;
                }
            }
        }
        return null;
    }

    public CollectionTarget findView(String name) {
        ensureLoaded();
        return views.existingChild(name, CollectionTarget.class);
    }

    public String getDatabaseName() {
        return getName();
    }

    /**
     * The name, followed by the number of collections once they are loaded.
     */
    public StyledString getStyledName() {
        StyledString text = new StyledString(getName());
        if (isLoaded()) {
            // Counts every child of the Collections folder, whatever its kind: collections "a" and
            // "b" in database "shop" show "shop (2)".
            text.append(" (" + collections.getChildren().size() + ")", StyledString.COUNTER_STYLER);
        }
        return text;
    }
}
