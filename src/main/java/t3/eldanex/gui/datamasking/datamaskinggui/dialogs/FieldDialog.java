/*
 * A builder for FieldDialogResult. It holds the shell and the field and defaults the purpose to
 * EDIT. Each build call creates a new, unopened dialog with the settings of that moment.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialogs;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldNode;

/**
 * Sets up the field dialog of data masking for a field: what it is opened for; build gives the dialog.
 */
public class FieldDialog {

    private final Shell shell;
    private final FieldNode field;
    private ActionType actionType = ActionType.EDIT;

    public FieldDialog(Shell shell, FieldNode field) {
        this.shell = shell;
        this.field = field;
    }

    /**
     * Returns this so calls chain, e.g. new FieldDialog(shell,
     * node).setActionType(ActionType.ADD_CHILD).build().
     */
    public FieldDialog setActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    public FieldDialogResult build() {
        return new FieldDialogResult(shell, field, actionType);
    }
}
