/*
 * Maps each severity to a JFace MessageDialog kind constant, which the dialog turns into an icon.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * How serious the message of a dialog is; decides the icon shown.
 */
public enum Severity {
    INFO(MessageDialog.INFORMATION),
    WARNING(MessageDialog.WARNING),
    ERROR(MessageDialog.ERROR);

    /**
     * The JFace kind constant given in the constant's declaration.
     */
    private final int kind;

    Severity(int kind) {
        this.kind = kind;
    }

    /** The JFace message dialog kind of this severity. */
    public int toDialogKind() {
        return kind;
    }
}
