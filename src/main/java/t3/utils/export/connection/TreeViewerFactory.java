/*
 * Builds a JFace tree viewer in the given parent, stretched to fill its grid cell and scrollable
 * both ways, with a TreeContentProvider supplying the nodes and a label provider that picks icon
 * and text by node type. The multiSelect flag fixed at construction decides whether several nodes
 * can be selected. Each createViewer call makes a new, independent viewer.
 */
package t3.utils.export.connection;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TreeContentProvider;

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
        viewer.setContentProvider(new TreeContentProvider(viewer));
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                if (element instanceof ProjectNode) {
                    return IconRegistry.get(IconKey.Server);
                }
                if (element instanceof ContainerNode) {
                    return IconRegistry.get(IconKey.Database);
                }
                // Elements that are none of the three node types get no icon.
                return element instanceof CollectionTarget ? IconRegistry.get(IconKey.Collection) : null;
            }

            @Override
            public String getText(Object element) {
                // A ProjectNode shows its connection's configured name. A ProjectNode without a
                // connection, like any other element, falls back to String.valueOf of the element.
                return element instanceof ProjectNode project && project.getConnection() != null
                        ? project.getConnection().getConfig().getName() : String.valueOf(element);
            }
        });
        return viewer;
    }
}
