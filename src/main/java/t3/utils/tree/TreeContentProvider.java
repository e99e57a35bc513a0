/*
 * Feeds a JFace TreeViewer from ConnectionTab nodes and skips the folder level: a database's
 * children come straight from its Collections folder, plus its Views folder when withViews is set.
 * Children are loaded synchronously inside getChildren, and the tree is redrawn when that call was
 * the one that loaded them.
 */
package t3.utils.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Content of a connection tree with three levels: the connections (a list of {@link ProjectNode}s as input), their
 * databases and the collections (and, when asked, the views) of each database. A node's children are read from the
 * server when it is first opened.
 */
public class TreeContentProvider implements ITreeContentProvider {

    private final TreeViewer viewer;
    private final boolean withViews;

    /** @param viewer the viewer it feeds; the tree is redrawn once a node's children are read */
    public TreeContentProvider(TreeViewer viewer) {
        this(viewer, false);
    }

    public TreeContentProvider(TreeViewer viewer, boolean withViews) {
        this.viewer = viewer;
        this.withViews = withViews;
    }

    @Override
    public Object[] getElements(Object input) {
        return input instanceof List<?> list ? list.toArray() : new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        // Read before the calls below, because they load the node and would make the flag true.
        boolean loaded = parent instanceof ConnectionTab node && node.isLoaded();
        Object[] children = new Object[0];
        if (parent instanceof ProjectNode project) {
            children = project.getContainers().toArray();
        } else if (parent instanceof ContainerNode database) {
            List<Object> items = new ArrayList<>(database.getCollectionsGroup().getChildren());
            if (withViews) {
                items.addAll(database.getViewsGroup().getChildren());
            }
            children = items.toArray();
        }
        // Redraws only after a first load, and only while the tree widget still exists.
        if (!loaded && !viewer.getTree().isDisposed()) {
            viewer.getTree().redraw();
        }
        return children;
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof CollectionTarget collection) {
            // Returns the database rather than the folder, because the folder level is not shown.
            return collection.getDatabase();
        }
        return element instanceof ConnectionTab node ? node.getParent() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // Collection nodes never get an expand arrow, because only connections and databases
        // report children.
        return element instanceof ProjectNode || element instanceof ContainerNode;
    }
}
