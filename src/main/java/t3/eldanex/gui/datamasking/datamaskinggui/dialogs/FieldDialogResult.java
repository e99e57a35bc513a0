/*
 * Asks for a field's name, its ChildFieldAction and, when adding, its placement, then keeps the
 * answers after the dialog closes. createDialogArea fills the widgets from the field, and every
 * name edit re-runs updateOk. okPressed copies the widget state into plain fields because the
 * widgets are disposed when the dialog closes. The getters read only those copies, which keep
 * their defaults after cancel.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ChildFieldAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;

/**
 * The field dialog of data masking: the field's name, what is written into it, and (for a new field) whether it
 * goes before or after its siblings. open gives 0 for OK; the choices are read afterwards.
 */
public class FieldDialogResult extends Dialog {

    /**
     * Its getParent() is what the title and the name check use, so the node must already have its
     * parent set.
     */
    private final FieldNode field;
    private final ActionType actionType;
    private Text nameText;
    private Combo actionCombo;
    private Button prependButton;
    private String fieldName;
    private final List<ChildFieldAction> selected = new ArrayList<>();
    private boolean prepend;

    FieldDialogResult(Shell shell, FieldNode field, ActionType actionType) {
        super(shell);
        this.field = field;
        this.actionType = actionType;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Example titles: "Add child field to 'address'", or "Add child field to the document"
        // when there is no parent or its full path is empty.
        String parent = field.getParent() == null || field.getParent().getFullPath().isEmpty() ? "the document"
                : "'" + field.getParent().getFullPath() + "'";
        shell.setText(actionType.getTitle() + (actionType == ActionType.ADD_CHILD ? " to " + parent : ""));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Field name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setText(field.getName());
        GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        nameData.widthHint = 260;
        nameText.setLayoutData(nameData);
        nameText.addModifyListener(e -> updateOk());
        new Label(area, SWT.NONE).setText("Value:");
        actionCombo = new Combo(area, SWT.READ_ONLY);
        for (ChildFieldAction action : ChildFieldAction.values()) {
            // REMOVE is offered only when editing; a new field can't start out removed.
            if (actionType != ActionType.ADD_CHILD || action != ChildFieldAction.REMOVE) {
                actionCombo.add(action.getLabel());
                // The label doubles as the key of the action, which okPressed uses to look the
                // choice up from the combo's text.
                actionCombo.setData(action.getLabel(), action);
            }
        }
        // A new field starts as NULLIFY; an existing field shows its current action.
        actionCombo.setText(actionType == ActionType.ADD_CHILD ? ChildFieldAction.NULLIFY.getLabel()
                : field.getChildAction().getLabel());
        actionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (actionType == ActionType.ADD_CHILD) {
            new Label(area, SWT.NONE);
            prependButton = new Button(area, SWT.CHECK);
            prependButton.setText("Insert before the other fields");
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The OK button exists only from here on, so the initial check runs now to set its first
        // enabled state.
        updateOk();
    }

    private void updateOk() {
        Button ok = getButton(IDialogConstants.OK_ID);
        // Modify events can arrive before the button bar is built; the check is skipped until
        // then.
        if (ok == null) {
            return;
        }
        String name = nameText.getText().trim();
        // A name counts as taken only if a sibling other than this field has it. Editing may keep
        // the field's own name, but renaming "city" to an existing "zip" disables OK.
        boolean taken = field.getParent() != null && field.getParent().getChild(name) != null
                && field.getParent().getChild(name) != field;
        // The trimmed name must be non-empty, must not start with "$" and must not contain ".";
        // for example "$id" and "a.b" both disable OK.
        ok.setEnabled(!name.isEmpty() && !name.startsWith("$") && !name.contains(".") && !taken);
    }

    @Override
    protected void okPressed() {
        fieldName = nameText.getText().trim();
        selected.clear();
        // Looks the action up by the combo's text, so selected holds at most one entry.
        Object action = actionCombo.getData(actionCombo.getText());
        if (action instanceof ChildFieldAction chosen) {
            selected.add(chosen);
        }
        // Always false when editing, since the checkbox is created only for ADD_CHILD.
        prepend = prependButton != null && prependButton.getSelection();
        super.okPressed();
    }

    /**
     * Null until OK was pressed; it holds the trimmed name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /** The chosen values (ChildFieldAction). */
    public List getSelectedItems() {
        return selected;
    }

    /** True when the new field goes before its siblings. */
    public boolean isPrepend() {
        return prepend;
    }
}
