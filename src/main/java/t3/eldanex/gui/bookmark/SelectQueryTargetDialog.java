/*
 * Shows the connection tree in a dialog and turns the chosen node into a QueryTarget. Each of the
 * four hooks overridden from TargetDialogBase (acceptSelection, applyTreeSelection,
 * applyInfoSelection, applyAlternateSelection) reads getSelectedItem and builds a QueryTarget from
 * its connection id, a database and an optional collection. Each then sets return code 0 and
 * closes, after which the caller reads getTarget. When a selection does not fit the query kind,
 * showTargetError names the node types that kind accepts.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.intellishell.ScriptType;
import t3.eldanex.gui.model.ResourceModel;
import t3.eldanex.gui.query.QueryTarget;
import sharing.QueryKind;
import app.utils.QueryTypeLabels;
import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.nodes.AggregationTab;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.nodes.DatabaseTab;
import t3.utils.nodes.NestedTab;
import t3.utils.nodes.OwnerTab;
import t3.utils.tree.ProjectNode;
import t3.utils.nodes.ReplicaTab;
import t3.utils.nodes.SqlTab;
import t3.utils.nodes.ViewTab;
import t3.utils.nodes.WrapperTab;
import t3.utils.nodes.sub.ConnectionSubTab;

public class SelectQueryTargetDialog extends TargetDialogBase {

    private QueryTarget target;
    QueryTypeLabels targetLabel;

    public SelectQueryTargetDialog(Shell parentShell, QueryKind targetType, ResourceModel connectionNode, QueryTarget targetDetails) {
        super(parentShell, "SelectQueryTargetDialog_", true, targetType, connectionNode, targetDetails);

        // Names the thing being targeted in the title and error texts: the script type's display
        // name for scripts, and the resource model's for every other kind.
        this.targetLabel = (targetType == QueryKind.SCRIPT ? ScriptType.displayName() : ResourceModel.displayName());
        setDialogSize(650, 463);
        // Starts at -1, so unless a hook or the base class sets another code, open() reports
        // something other than Window.OK (0). QueryTargetController.chooseTarget then keeps its
        // old target.
        setReturnCode(-1);
    }

    @Override
    protected void configureShell(Shell newShell) {

        super.configureShell(newShell);

        newShell.setText(String.format("Select target for %s", targetLabel));
    }


    @Override
    protected String getOkButtonText() {

        // The ampersand makes S the mnemonic for the button.
        return "&Select";
    }

    @Override
    protected void showTargetError() {
        // Each kind lists the nodes it accepts. SQL queries take a database, collection or view;
        // scripts also take a server; queries and aggregations take only a collection or view. Any
        // other kind shows no message.
        if (super.targetType == QueryKind.SQL_QUERY) {
            MessageDialogs.showErrorMessage(getShell(), String.format("Error selecting target for %s", targetLabel),
                String.format("The selected target cannot be applied to this %s. Please select a database, collection, or view in the connection tree and try again.", targetLabel));
        } else if (super.targetType == QueryKind.SCRIPT) {
            MessageDialogs.showErrorMessage(getShell(), String.format("Error opening %s", targetLabel),
                String.format("The selected target cannot be applied to this %s. Please select a server, database, collection, or view in the connection tree and try again.", targetLabel));
        } else if (super.targetType == QueryKind.QUERY || super.targetType == QueryKind.AGGREGATION) {
            MessageDialogs.showErrorMessage(getShell(), String.format("Error opening %s", targetLabel),
                String.format("The selected target cannot be applied to this %s. Please select a collection or view in the connection tree and try again.", targetLabel));
        }
    }

    @Override
    protected void acceptSelection() {
        ConnectionTab selectedItem = getSelectedItem();

        if (selectedItem instanceof CollectionTarget) {
            CollectionTarget target = (CollectionTarget)selectedItem;
            // Unsupported nodes return without closing, so the dialog stays open.
            if (target.isUnsupported()) {
                return;
            }
            this.target = new QueryTarget(target.getConnection().getId(), target.getDatabaseName(), target.getName());
        } else if (getSelectedItem() instanceof DatabaseTab tab) {
            if (tab.isUnsupported()) {
                return;
            }
            this.target = new QueryTarget(tab.getConnection().getId(), tab.getDatabaseName(), tab.getName());
        }

        // Also reached when the node is neither type; in that case target keeps its earlier value,
        // possibly null.
        setReturnCode(0);
        this.close();
    }

    /**
     * Builds a target with no collection. The database name depends on the node type and stays
     * null when no branch applies.
     */
    @Override
    protected void applyTreeSelection() {

        Connection connection = getSelectedItem().getConnection();
        String databaseName = null;
        if ( getSelectedItem() instanceof CollectionTarget) {
            databaseName = ((CollectionTarget) getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof DatabaseTab) {
            databaseName = ((DatabaseTab)getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof ContainerNode) {
            databaseName = getSelectedItem().getName();
        } else if ( getSelectedItem() instanceof ProjectNode) {
            // For a project, a child named test wins; otherwise the first container's name is
            // used. Example: containers sales and hr with no test child give sales. With no
            // containers the name stays null.
            ProjectNode projNode = (ProjectNode)getSelectedItem();
            if (projNode.findChild("test") != null) {
                databaseName = "test";
            } else {
                List<ContainerNode> containers = projNode.getContainers();
                if (!containers.isEmpty()) {
                    databaseName = containers.get(0).getName();
                }
            }
        } else if ( getSelectedItem() instanceof WrapperTab) {
            // The project two levels up supplies the database name.
            ProjectNode projNode = (ProjectNode)getSelectedItem().getParent().getParent();
            if (projNode.findChild("test") != null) {
                databaseName = "test";
            } else {
                List<ContainerNode> containers = projNode.getContainers();
                if (!containers.isEmpty()) {
                    databaseName = containers.get(0).getName();
                }
            }
        } else if ( getSelectedItem() instanceof ConnectionSubTab) {
            databaseName = ((ConnectionSubTab)getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof NestedTab) {
            // A nested tab takes its database name from its collection's name, and only when it
            // has a collection.
            if (((NestedTab)getSelectedItem()).getCollection() != null) {
                databaseName =  ((NestedTab)getSelectedItem()).getCollection().getName();
            }
        } else if ( getSelectedItem() instanceof SqlTab) {
            databaseName = ((SqlTab)getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof OwnerTab) {
            databaseName = ((OwnerTab)getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof AggregationTab) {
            databaseName = ((AggregationTab)getSelectedItem()).getDatabaseName();
        } else if ( getSelectedItem() instanceof ReplicaTab) {
            databaseName = ((ReplicaTab)getSelectedItem()).getDatabaseName();
        }
        // The collection is always null here, so the target stops at the database level, or at the
        // connection level when databaseName is null.
        this.target = new QueryTarget(connection.getId(), databaseName, null);

        setReturnCode(0);
        this.close();
    }

    @Override
    protected void applyInfoSelection() {
        // Treats the selected node as a ViewTab. Unsupported views keep the dialog open.
        ViewTab viewNode = (ViewTab)getSelectedItem();
        if (viewNode.isUnsupported()) {
            return;
        }

        this.target = new QueryTarget(viewNode.getConnection().getId(), viewNode.getDatabaseName(), viewNode.getName());

        setReturnCode(0);
        this.close();

    }

    @Override
    protected void applyAlternateSelection() {

        // Collection and database nodes give a target with a collection name. A sub-tab gives its
        // database, and a container gives its own name as the database. Any other node returns
        // without closing.
        if ( getSelectedItem() instanceof CollectionTarget || getSelectedItem() instanceof DatabaseTab) {
            ViewTab viewNode = (ViewTab)getSelectedItem();
            if (viewNode.isUnsupported()) {
                return;
            }
            target = new QueryTarget(viewNode.getConnection().getId(), viewNode.getDatabaseName(), viewNode.getName());

        } else if ( getSelectedItem() instanceof ConnectionSubTab) {
            ConnectionSubTab subtab = (ConnectionSubTab)getSelectedItem();
            target = new QueryTarget(subtab.getConnection().getId(), subtab.getDatabaseName(), null);
        } else if ( getSelectedItem() instanceof ContainerNode) {
            ContainerNode container = (ContainerNode)getSelectedItem();
            target = new QueryTarget(container.getConnection().getId(), container.getName(), null);
        } else {
            return;
        }
        setReturnCode(0);
        this.close();

    }

    /**
     * Null until a hook has set it, so it should be read only after open() returned Window.OK.
     */
    public QueryTarget getTarget() {
        return target;
    }

}
