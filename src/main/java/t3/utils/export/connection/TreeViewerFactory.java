package t3.utils.export.connection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * Creates the tree of a connection's databases and collections used to pick a collection.
 */
public class TreeViewerFactory {

    private final Composite parent;
    private final boolean multiSelect;

    public TreeViewerFactory(Composite parent, boolean multiSelect) {
        this.parent = parent;
        this.multiSelect = multiSelect;
    }

    public TreeViewer createViewer() {
        TreeViewer viewer = new TreeViewer(parent,
                SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new NodeContentProvider(false));
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                if (element instanceof ProjectNode) {
                    return IconRegistry.get(IconKey.Server);
                }
                if (element instanceof ContainerNode) {
                    return IconRegistry.get(IconKey.Database);
                }
                return element instanceof CollectionTarget ? IconRegistry.get(IconKey.Collection) : null;
            }

            @Override
            public String getText(Object element) {
                return element instanceof ProjectNode project && project.getConnection() != null
                        ? project.getConnection().getConfig().getName() : String.valueOf(element);
            }
        });
        return viewer;
    }

    /**
     * Connections, their databases and the collections (and, when asked, the views) of each
     * database (loaded when opened).
     */
    public static final class NodeContentProvider implements ITreeContentProvider {

        private final boolean withViews;

        public NodeContentProvider(boolean withViews) {
            this.withViews = withViews;
        }

        @Override
        public Object[] getElements(Object input) {
            return input instanceof List<?> list ? list.toArray() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object parent) {
            if (parent instanceof ProjectNode project) {
                return project.getContainers().toArray();
            }
            if (parent instanceof ContainerNode database) {
                List<Object> items = new ArrayList<>(database.getCollectionsGroup().getChildren());
                if (withViews) {
                    items.addAll(database.getViewsGroup().getChildren());
                }
                return items.toArray();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof CollectionTarget collection) {
                return collection.getDatabase();
            }
            return element instanceof ConnectionTab node ? node.getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof ProjectNode || element instanceof ContainerNode;
        }
    }
}
