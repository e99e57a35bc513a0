/*
 * Dialog for picking collections from a single connection. The picker only offers the connection
 * whose id matches connId, and each selection change is validated. A valid selection is not empty
 * and consists only of CollectionTarget items that share one project and one database. An invalid
 * selection shows the warning bar and disables Select. When Select is pressed, matching elements
 * are resolved to TaskPanelBase export sources and stored in selectedResults. The caller reads
 * them through getSelectedResults after the dialog closes with return code 16.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.CollectionPicker;
import t3.utils.export.sources.ExportResolver;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.TaskPanelBase;
import app.utils.gui.MessageBar;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class CollectionSelectDialog extends AbstractDialog
{
    CollectionPicker collectionViewer;
    /**
     * Filled only when Select is pressed, so it stays empty after Cancel.
     */
    List selectedResults =new ArrayList<>();
    List collections;
    UUID connectionId;
    private MessageBar warningLabel;
    private Button selectButton;

    protected CollectionSelectDialog(Shell parentShell, UUID connId, List collections)
    {
        super(parentShell);
        this.collections = collections;
        this.connectionId = connId;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayout(GridLayoutBuilder.create().columns(1).equalWidth(false).build());
        // Gives the dialog area a height hint of 400 pixels. A width of -1 leaves the width to the
        // layout.
        GridData layoutData = GridDataBuilder.create().span(4, 4).grab(true, true).hint(-1, 400).build();
        parent.setLayoutData(layoutData);

        // The final predicate keeps only the connection whose id equals the one passed to the
        // constructor.
        collectionViewer = new CollectionPicker(parent, true, SWT.NONE, this::onSelectionChanged,
                null, collections, false, false, false,
                false, true, (connection) -> connection.getId().equals(connectionId));

        warningLabel = new MessageBar(parent, "Selected collections need to belong to the same database." ,IconKey.Warning, e->{});
        collectionViewer.load();

        // This runs before the button bar is created, so only the warning label is updated here.
        // An empty initial selection shows the warning.
        updateValidity(collectionViewer.getSelection().isEmpty());
        return parent;
    }

    /**
     * Rejects any selection that contains a non-CollectionTarget element, or that is empty.
     * Otherwise the first element fixes the project and database, and each later element must
     * match both by reference. For example, two collections from database A plus one from database
     * B are rejected.
     */
    private void onSelectionChanged(IStructuredSelection selection) {
        List selectedElements= selection.toList();
        if (selectedElements.stream().anyMatch((e)->e instanceof CollectionTarget == false)) {
            updateValidity(true);
            return;
        }
        ArrayList<CollectionTarget> collections = new ArrayList<>( selection.toList() );
        if (collections.size()==0) {
            updateValidity(true);
            return;
        }

        // All selected collections must share the same project and container.
        ProjectNode pdb = null;
        ContainerNode coll = null;
        for (CollectionTarget element : collections) {
            if (pdb==null && coll==null) {
                pdb = element.getProject();
                coll = element.getDatabase();
                continue;
            }
            if (  pdb!= element.getProject()  || coll!=element.getDatabase()) {
                updateValidity(true);
                return;
            }
        }
        updateValidity(false);
    }

    /**
     * The argument means "invalid": true shows the warning and disables Select. The null checks
     * allow calls that arrive before the label or button exists.
     */
    private void updateValidity(boolean warningLabel1) {
        if (this.warningLabel!=null)
            warningLabel.setVisible(warningLabel1);
        if (selectButton!=null)
            selectButton.setEnabled(!warningLabel1);
        // Lays the whole shell out again so that showing or hiding the warning bar takes or frees
        // space.
        getShell().layout(true,true);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Id 16 identifies Select; buttonPressed and the return code use the same number.
        selectButton = createButton(parent, 16, "Select",
                true);
        createButton(parent, CANCEL, "Cancel", false);

        // The initial enabled state depends only on whether the selection is empty, not on the
        // project and database rule.
        boolean selectionEmpty = collectionViewer.getSelection().isEmpty();
        selectButton.setEnabled(!selectionEmpty);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case CANCEL:
                setReturnCode(CANCEL);
                close();
                break;
            case 16:
                IStructuredSelection selection = collectionViewer.getSelection();
                // Only elements that are ConnectionTab instances and resolve to a TaskPanelBase
                // are kept. Everything else is dropped without notice.
                for (Object element : selection.toList()) {
                    if (element instanceof ConnectionTab) {
                        ExportSource expSorce = ExportResolver.resolve(element);
                        if (expSorce instanceof TaskPanelBase base)
                            selectedResults.add(base);
                    }
                }
                setReturnCode(16);
                close();
                break;
            default:
                Logger.warn(String.format("unrecognized button id: %d", buttonId));
        }
    }

    public List getSelectedResults() {
        return selectedResults;
    }

}
