/*
 * Asks, for one collection copy, where the documents go and how clashing _id values are handled,
 * showing the source and target. Callers set the labels with setApplyToAllLabel and
 * setSourceAndTarget before opening, since createDialogArea reads them once. okPressed copies the
 * widget states into plain fields and closes the dialog. The getters then return those choices, or
 * the field defaults when OK was never pressed.
 */
package t3.utils.export;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection;

/**
 * Asks how one collection is copied: into a new collection (named here), appended to the target
 * (with an insertion mode for clashing _ids) or replacing the target. With several sources the
 * choice can be applied to all remaining ones.
 */
public class ExportDialog extends Dialog {

    private final String proposedName;
    private final boolean multiple;
    /**
     * Only decides the window title.
     */
    private final boolean single;
    private final boolean targetExists;
    private final TransferMode transferMode;

    private String applyToAllLabel = "Apply to all";
    private String sourceText = "";
    private String targetText = "";

    private Button newTargetButton;
    private Button appendButton;
    private Button replaceButton;
    private Text nameText;
    private Combo insertionCombo;
    private Button preserveIdsButton;
    private Button dropExistingButton;
    private Button applyToAllButton;

    /**
     * Null until OK is pressed.
     */
    private TargetAction targetAction;
    private InsertionMode insertionMode = InsertionMode.OVERWRITE_EXISTING;
    private String targetName;
    private boolean preserveIds = true;
    private boolean dropExisting;
    private boolean applyToAll;

    /**
     * @param proposedName free name for a new target collection
     * @param multiple several sources are copied, so "apply to all" is offered
     * @param single one source is copied
     * @param targetExists the selected target collection exists, so append and replace are offered
     * @param transferMode COPY_INTO_SELF starts with "new collection" selected
     */
    public ExportDialog(Shell parent, String proposedName, boolean multiple, boolean single, boolean targetExists,
            TransferMode transferMode) {
        super(parent);
        this.proposedName = proposedName;
        this.multiple = multiple;
        this.single = single;
        this.targetExists = targetExists;
        this.transferMode = transferMode;
        // The target name starts as the proposed one, so getTargetName has a value even before OK.
        this.targetName = proposedName;
    }

    public void setApplyToAllLabel(String label) {
        this.applyToAllLabel = label;
    }

    /**
     * Both texts take the form "db.collection @ display name", e.g. "shop.orders @ Local".
     */
    public void setSourceAndTarget(Connection sourceConnection, String sourceDb, String sourceCollection,
            Connection targetConnection, String targetDb, String targetCollection) {
        this.sourceText = sourceDb + "." + sourceCollection + " @ " + sourceConnection.getDisplayName();
        this.targetText = targetDb + "." + targetCollection + " @ " + targetConnection.getDisplayName();
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(single ? "Copy Collection" : "Copy Collections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // Two columns: a caption and its value, or a radio button and its input.
        area.setLayout(new GridLayout(2, false));

        new Label(area, SWT.NONE).setText("Source:");
        new Label(area, SWT.NONE).setText(sourceText);
        new Label(area, SWT.NONE).setText("Target:");
        new Label(area, SWT.NONE).setText(targetText);

        Group group = new Group(area, SWT.NONE);
        group.setText("Copy into");
        group.setLayout(new GridLayout(2, false));
        // Spans both columns of the dialog area.
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        newTargetButton = new Button(group, SWT.RADIO);
        newTargetButton.setText("New collection named:");
        nameText = new Text(group, SWT.BORDER);
        nameText.setText(proposedName == null ? "" : proposedName);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        appendButton = new Button(group, SWT.RADIO);
        appendButton.setText("The target collection, for documents with the same _id:");
        insertionCombo = new Combo(group, SWT.READ_ONLY);
        // Only these four modes are offered. The long description is both the item's text and the
        // key of its data, so okPressed maps the selected text back to the mode; this needs the
        // four descriptions to differ.
        for (InsertionMode mode : new InsertionMode[] {InsertionMode.OVERWRITE_EXISTING, InsertionMode.SKIP,
                InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH, InsertionMode.ABORT}) {
            insertionCombo.add(mode.toLongDescription());
            insertionCombo.setData(mode.toLongDescription(), mode);
        }
        // Overwrite is preselected, matching the field's default.
        insertionCombo.select(0);

        replaceButton = new Button(group, SWT.RADIO);
        replaceButton.setText("Replace the target collection");
        replaceButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Append and replace apply only to an existing target, so without one only a new
        // collection can be chosen.
        appendButton.setEnabled(targetExists);
        insertionCombo.setEnabled(targetExists);
        replaceButton.setEnabled(targetExists);
        boolean intoSelf = transferMode == TransferMode.COPY_INTO_SELF;
        // Copying into itself starts on a new collection even when the target exists, so a
        // collection is not appended to itself by default.
        if (targetExists && !intoSelf) {
            appendButton.setSelection(true);
        } else {
            newTargetButton.setSelection(true);
        }

        preserveIdsButton = new Button(area, SWT.CHECK);
        preserveIdsButton.setText("Keep the _id values of the source documents");
        preserveIdsButton.setSelection(true);
        preserveIdsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Created only when there is a target to drop, so okPressed checks it for null.
        if (targetExists) {
            dropExistingButton = new Button(area, SWT.CHECK);
            dropExistingButton.setText("Drop the target collection before copying");
            dropExistingButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }

        // Likewise present only with several sources.
        if (multiple) {
            applyToAllButton = new Button(area, SWT.CHECK);
            applyToAllButton.setText(applyToAllLabel);
            applyToAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        return area;
    }

    @Override
    protected void okPressed() {
        // The radios are checked in order, so append is taken when neither new nor replace is
        // selected.
        if (newTargetButton.getSelection()) {
            targetAction = TargetAction.CREATE_NEW_TARGET;
        } else if (replaceButton.getSelection()) {
            targetAction = TargetAction.REPLACE_TARGET;
        } else {
            targetAction = TargetAction.APPEND;
        }
        // The insertion mode is read even when the choice is not append.
        insertionMode = (InsertionMode) insertionCombo.getData(insertionCombo.getText());
        // Surrounding spaces are dropped: "  logs " becomes "logs".
        targetName = nameText.getText().trim();
        if (targetAction == TargetAction.CREATE_NEW_TARGET && targetName.isEmpty()) {
            // Returning before super.okPressed keeps the dialog open, with the name field focused,
            // until a name is typed.
            nameText.setFocus();
            return;
        }
        preserveIds = preserveIdsButton.getSelection();
        dropExisting = dropExistingButton != null && dropExistingButton.getSelection();
        applyToAll = applyToAllButton != null && applyToAllButton.getSelection();
        // super.okPressed then closes the dialog, and the getters read the fields set above.
        setReturnCode(IDialogConstants.OK_ID);
        super.okPressed();
    }

    public boolean isDropExisting() {
        return dropExisting;
    }

    public TargetAction getTargetAction() {
        return targetAction;
    }

    public InsertionMode getInsertionMode() {
        return insertionMode;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isPreserveIds() {
        return preserveIds;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }
}
