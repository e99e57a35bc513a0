/*
 * Holds the query or script target (connection id, database, collection) and keeps a
 * TargetSelectorButton in sync with it. The button calls describeTarget for its label,
 * chooseTarget to open SelectQueryTargetDialog, and onImportSourceSelected when nodes are picked
 * from the connection tree. Every change goes through setTarget, which replaces a null or
 * connection-less target with an empty one and sets the button mode. setTargetType always clears
 * the target.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.eldanex.gui.ClickableOwner;
import app.eldanex.gui.CopyMenuHelper;
import t3.eldanex.gui.model.ResourceModel;
import t3.eldanex.gui.query.QueryTarget;
import sharing.QueryKind;
import sharing.QueryResource;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.swt.SwtUtils;

public class QueryTargetController {

    private final ClickableOwner targetPanel;
    private QueryTarget target;
    private MenuItem clearTargetItem;
    private QueryKind targetType;
    private ResourceModel connectionNode;

    public QueryTargetController(Composite container, ResourceModel connectionNode)
    {
        super();
        // Set before the button is built, so describeTarget never sees a null target.
        this.target = new QueryTarget(null, null, null);

        targetPanel = new TargetSelectorButton(this, container,
            CopyMenuHelper.SELECT_TARGET, this::describeTarget, this::chooseTarget,
            null, null, null, this::onImportSourceSelected, false, false, true);

        // Needs targetPanel to exist, because it clears the target through setTarget, which sets
        // the panel mode. connectionNode is assigned only afterwards; chooseTarget is its only
        // reader.
        setTargetType(QueryKind.QUERY);
        this.connectionNode = connectionNode;
    }

    public void setTargetType(QueryKind targetType) {
        this.targetType = targetType;
        // The menu item exists only after addMenuItem has run.
        if (SwtUtils.isAlive(clearTargetItem)) {
            clearTargetItem.setText(targetType == QueryKind.SCRIPT ? "Remove script target" : "Remove query target");
        }
        // after changing the target type, we should clear out the old target
        this.setTarget((QueryTarget) null);
    }

    protected void addMenuItem(Menu targetMenu){
        // Add an item to remove the target

        clearTargetItem = new MenuItem(targetMenu, SWT.NONE);
        clearTargetItem.setText(targetType == QueryKind.SCRIPT ? "Remove script target" : "Remove query target");
        clearTargetItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setTarget((QueryTarget) null)));
    }

    /**
     * Example: connection Prod, database shop and collection orders give Prod > shop > orders. An
     * unknown connection id gives Connection not available > shop > orders. A collection name
     * without a database name is not shown.
     */
    private StyledString describeTarget() {
        if (target.getConnectionId() != null) {

            QueryResource info = ConnectionManager.getInstance().findResource(target.getConnectionId());
            final StyledString result;

            if (info == null) {
                result = new StyledString("Connection not available");
            } else {
                result = new StyledString(info.getName());
            }

            if (target.getDatabaseName() != null) {
                result.append(" > ");
                result.append(target.getDatabaseName());

                if (target.getCollectionName() != null) {
                    result.append(" > ");
                    result.append(target.getCollectionName());
                }
            }
            return result;
        } else {
            return new StyledString("Select target collection");
        }
    }

    private void chooseTarget() {
        SelectQueryTargetDialog dialog =
            new SelectQueryTargetDialog(targetPanel.getShell(), targetType, connectionNode, target);

        // Any return code other than Window.OK leaves the current target unchanged.
        if (dialog.open() != Window.OK) { return; }

        setTarget(dialog.getTarget());
    }

    private void onImportSourceSelected(List<ConnectionTab> selection)
    {
        // Only a single selected node is accepted; zero or several are ignored without a message.
        if (selection.size() != 1) { return; }

        ConnectionTab connTab = selection.get(0);

        if (connTab instanceof CollectionTarget c) {

            Connection conInfo = c.getConnection();
            String dbName = c.getDatabaseName();
            // A collection node's own name serves as the collection name.
            String collName = connTab.getName();

            QueryTarget sourceTarget = new QueryTarget(conInfo.getId(), dbName, collName);

           setTarget(sourceTarget);

        } else {
            MessageDialogs.showErrorMessage(targetPanel.getShell(), "Invalid Import Source", "Selected source must be a collection node");
        }
    }

    public void setTarget(QueryTarget queryTarget) {

        // Afterwards, target is never null: it either has a connection id or is an empty
        // QueryTarget with the button in SELECT_TARGET mode.
        if (queryTarget == null || queryTarget.getConnectionId() == null)  {
            this.target = new QueryTarget();
            targetPanel.setMode(CopyMenuHelper.SELECT_TARGET);
        } else {
            this.target = queryTarget;
            targetPanel.setMode(CopyMenuHelper.CHANGE_TARGET);
        }
        // The target's own copy mode is applied last, so it is the mode the button keeps.
        targetPanel.setMode(target.getCopyMode());
    }

    public QueryTarget getTarget() {
        return target;
    }

}
