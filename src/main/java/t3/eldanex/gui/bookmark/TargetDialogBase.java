/*
 * Shows the application's connections as a tree of connections, databases and collections, and
 * preselects the query's current target. On OK it routes the selected node to one of the abstract
 * apply methods. createDialogArea builds the viewer, so getSelectedItem returns null until then.
 * The content provider reads children straight from the ConnectionTab nodes and re-runs
 * connections() on every getElements, so a refresh sees the current connections. okPressed checks,
 * in this order, for no selection, a view node, and then the query kind.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import sharing.QueryKind;
import t3.eldanex.gui.model.ResourceModel;
import t3.eldanex.gui.query.QueryTarget;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.nodes.ViewTab;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

/**
 * A dialog with a tree of the open connections (their databases and collections) in which the
 * target of a query or script is picked. OK hands the selected node to the subclass according to
 * the kind of query: collections for queries and aggregations, databases or collections for SQL,
 * any node for scripts; a node that does not fit is reported by the subclass.
 */
public abstract class TargetDialogBase extends SizedTrayDialog {

    protected final QueryKind targetType;
    /**
     * When this node has a connection, the tree is limited to that connection.
     */
    protected final ResourceModel connectionNode;
    /**
     * Supplies the connection id and the database and collection names used to preselect the
     * current target; any of them may be null.
     */
    protected final QueryTarget targetDetails;
    private TreeViewer viewer;

    protected TargetDialogBase(Shell parentShell, String storageKey, boolean rememberGlobally, QueryKind targetType,
            ResourceModel connectionNode, QueryTarget targetDetails) {
        super(parentShell, storageKey, rememberGlobally);
        this.targetType = targetType;
        this.connectionNode = connectionNode;
        this.targetDetails = targetDetails;
    }

    /** The text of the OK button. */
    protected String getOkButtonText() {
        return IDialogConstants.OK_LABEL;
    }

    /** Tells the user that the selected node cannot be the target. */
    protected abstract void showTargetError();

    /** Takes a collection (or a database node) as the target. */
    protected abstract void acceptSelection();

    /** Takes the connection and database of any node as the target. */
    protected abstract void applyTreeSelection();

    /** Takes a view as the target. */
    protected abstract void applyInfoSelection();

    /** Takes a database as the target. */
    protected abstract void applyAlternateSelection();

    /** The selected node of the tree, or null. */
    protected ConnectionTab getSelectedItem() {
        // There is no viewer before the dialog area is built, so the result is null; elements that
        // are not a ConnectionTab also give null.
        Object element = viewer == null ? null : viewer.getStructuredSelection().getFirstElement();
        return element instanceof ConnectionTab node ? node : null;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        Label label = new Label(area, SWT.WRAP);
        label.setText("Select the target in the connections below (only open connections are listed):");
        // SWT.SINGLE keeps the selection to one node, which is what getSelectedItem relies on when
        // it reads only the first element.
        viewer = new TreeViewer(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return connections().toArray();
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return ((ConnectionTab) parentElement).getChildren().toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((ConnectionTab) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                // Collections are always leaves, even if they report children; other nodes can
                // expand only when they have children.
                return !(element instanceof CollectionTarget) && !((ConnectionTab) element).getChildren().isEmpty();
            }
        });
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                // Connections get the server icon, databases the database icon, collections the
                // collection icon, and anything else the folder icon.
                IconKey key = element instanceof ProjectNode ? IconKey.Server
                        : element instanceof ContainerNode ? IconKey.Database
                        : element instanceof CollectionTarget ? IconKey.Collection : IconKey.LocalFolder;
                return IconRegistry.getImage(key);
            }
        });
        // The input is the dialog itself; getElements ignores it and lists connections().
        viewer.setInput(this);
        viewer.addDoubleClickListener(event -> {
            // A double-click confirms only on a collection, or on any node when the target is for
            // a script.
            if (getSelectedItem() instanceof CollectionTarget || targetType == QueryKind.SCRIPT) {
                okPressed();
            }
        });
        // This runs after setInput, so the nodes to select already exist.
        selectCurrentTarget();
        return area;
    }

    /** The open connections; only the given connection when the dialog was opened for one. */
    private List<ProjectNode> connections() {
        // The nodes are copied into a new list, so removeIf does not change the application's own
        // node list.
        List<ProjectNode> nodes = new ArrayList<>(AppWindow.getInstance().getMongoApp().getNodes());
        if (connectionNode != null && connectionNode.getConnection() != null) {
            // Connections are matched by id, and nodes without a connection are dropped.
            nodes.removeIf(node -> node.getConnection() == null
                    || !connectionNode.getConnection().getId().equals(node.getConnection().getId()));
        }
        return nodes;
    }

    private void selectCurrentTarget() {
        if (targetDetails == null || targetDetails.getConnectionId() == null) {
            return;
        }
        for (ProjectNode node : connections()) {
            if (node.getConnection() != null && targetDetails.getConnectionId().equals(node.getConnection().getId())) {
                ConnectionTab selected = node;
                // The deepest match wins: the connection, then its database if found, then the
                // collection inside it. For target connection A, database sales and collection
                // orders, the orders node is selected; if orders is missing, sales is selected
                // instead.
                ContainerNode database = targetDetails.getDatabaseName() == null ? null : node.findDatabase(targetDetails.getDatabaseName());
                if (database != null) {
                    selected = database;
                    CollectionTarget collection = targetDetails.getCollectionName() == null ? null
                            : database.findCollection(targetDetails.getCollectionName());
                    if (collection != null) {
                        selected = collection;
                    }
                }
                // Passing true reveals the node, expanding its ancestors.
                viewer.setSelection(new StructuredSelection(selected), true);
                // Only the first connection with the id is used.
                return;
            }
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, getOkButtonText(), true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        ConnectionTab item = getSelectedItem();
        if (item == null) {
            showTargetError();
            return;
        }
        // Views are handled before the kind checks, so a view node is accepted for every query
        // kind.
        if (item instanceof ViewTab) {
            applyInfoSelection();
            return;
        }
        switch (targetType) {
            // Scripts accept any node; the subclass takes its connection and database.
            case SCRIPT -> applyTreeSelection();
            // SQL accepts a collection or a database; a connection node is refused.
            case SQL_QUERY -> {
                if (item instanceof CollectionTarget) {
                    acceptSelection();
                } else if (item instanceof ContainerNode) {
                    applyAlternateSelection();
                } else {
                    showTargetError();
                }
            }
            // Every other kind, such as collection queries and aggregations, needs a collection.
            default -> {
                if (item instanceof CollectionTarget) {
                    acceptSelection();
                } else {
                    showTargetError();
                }
            }
        }
    }
}
