/*
 * Dialog that lets the user pick one target collection from a connection's tree. A connection
 * selector field at the top drives a tree viewer: setting a connection fills the tree with a
 * single project node wrapping it, and disconnecting empties the tree. Selecting exactly one
 * collection target records its database and name and enables OK, while any other single selection
 * clears them and disables OK. Callers read the connection, database and name through the getters
 * after the dialog closes.
 */
package t3.utils.export.importer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection;
import t3.utils.export.connection.TreeViewerFactory;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ProjectNode;

public class CollectionSelectionDialog extends BaseDialog {

    private TreeViewer treeViewer;
    /**
     * Both stay null until a single CollectionTarget is selected, and go back to null when
     * anything else is selected or the connection is cleared.
     */
    private String selectedDatabase = null;
    private String selectedName = null;
    private t3.utils.export.connection.ConnectionSelector connectionSelector;
    private Connection connection;

    public CollectionSelectionDialog(Shell parentShell, Connection connection) {
        super(parentShell);
        this.connection = connection;
    }

    @Override
    public void create() {
        // The shell exists only after super.create() has built it, so the title and size are set
        // afterwards.
        super.create();
        getShell().setText("Collection Selection");
        getShell().setSize(700, 550);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        //Create dialog area
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayoutData(GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        composite.setLayout(GridLayoutBuilder.newBuilder().columns(1).equalWidth(false).margins(10, 10).build());

        Composite connectionComposite = new Composite(composite, SWT.NONE);
        connectionComposite.setLayoutData(
                GridDataBuilder.newBuilder().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        connectionComposite.setLayout(GridLayoutBuilder.newBuilder().columns(2).equalWidth(false).build());

        Label label = new Label(connectionComposite, SWT.NONE);
        label.setText("Connection: ");

        // The ConnectionListener routes connect and disconnect events back into setConnection and
        // clearSelection on this dialog.
        this.connectionSelector = new ConnectionSelectorField(this, connectionComposite,
                                                              new ConnectionListener(this),
                                                              "Click here to connect to a server ...",
                                                              IconRegistry.getIcon(IconKey.Server));

        TreeViewerFactory factory = new TreeViewerFactory(composite, false);
        treeViewer = factory.createViewer();

        //Add double click listener to tree viewer widget
        treeViewer.addDoubleClickListener(event -> {
            //Avoid double click of non-selectable node
            if (getButton(IDialogConstants.OK_ID).isEnabled()) {
                // Double-click confirms through the same path as the OK button, and only when the
                // current selection has enabled it.
                okPressed();
            }
        });
        //Add selection listener to tree viewer widget
        treeViewer.addSelectionChangedListener(event -> {
            IStructuredSelection sel = event.getStructuredSelection();
            // Empty and multi-element selections leave the recorded target and the OK state
            // unchanged; only a single-element selection updates them.
            if (sel.size() == 1) {
                Object o = sel.getFirstElement();
                Button okButton = getButton(IDialogConstants.OK_ID);
                if (o instanceof CollectionTarget) {
                    CollectionTarget targetNode = (CollectionTarget) o;
                    selectedDatabase = targetNode.getDatabaseName();
                    selectedName = targetNode.getName();
                    okButton.setEnabled(true);
                } else {
                    selectedDatabase = null;
                    selectedName = null;
                    okButton.setEnabled(false);
                }
            }
        });
        // setConnection needs both connectionSelector and treeViewer, which exist only from this
        // point, so a connection given to the constructor is applied here.
        if (connection != null) {
            setConnection(connection);
        }
        return parent;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getSelectedName() {
        return selectedName;
    }

    public String getSelectedDatabase() {
        return this.selectedDatabase;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        super.createButtonsForButtonBar(parent);

        // OK starts disabled; the tree selection listener enables it once a collection target is
        // chosen, and the button exists only after the super call.
        Button okButton = getButton(IDialogConstants.OK_ID);
        okButton.setEnabled(false);
    }

    /**
     * Must run only after createDialogArea, since it uses connectionSelector and treeViewer. The
     * input list holds one project node, so the tree has a single root.
     */
    final void setConnection(Connection connection) {
        this.connection = connection;
        connectionSelector.select(connection, null, null);
        ProjectNode project = ProjectNode.wrap(connection);
        List<ProjectNode> l = new ArrayList<>();
        l.add(project);
        treeViewer.setInput(l);
        treeViewer.getTree().setFocus();
    }

    /**
     * Resets the selector, empties the tree and clears the recorded target, so the getters return
     * null and OK is disabled until a new choice.
     */
    final void clearSelection() {
        connectionSelector.reset();
        treeViewer.setInput(new ArrayList<>());
        selectedDatabase = null;
        selectedName = null;
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

}
