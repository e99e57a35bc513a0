/*
 * Shows a note and, under it, the full prompt in a read-only, scrolling, monospaced field inside a
 * resizable modal dialog. Both strings come from the caller through the constructor. They are only
 * read when the dialog area is built, so they must be set before the dialog opens. The single
 * button closes the dialog.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;

/**
 * Shows the prompt exactly as it will be sent to the AI service, read-only, with a note saying where it goes.
 */
class PromptPreviewDialog extends Dialog {
    private final String message;
    private final String prompt;

    PromptPreviewDialog(Shell parent, String message, String prompt) {
        super(parent);
        this.message = message;
        this.prompt = prompt;
        // Adding SWT.RESIZE lets the user enlarge the dialog, and the prompt field takes the extra
        // space in both directions.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Prompt preview");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label note = new Label(area, SWT.WRAP);
        note.setText(message);
        // The width hint matches the prompt field's, so the wrapping note breaks at that width
        // instead of widening the dialog to its one-line length.
        note.setLayoutData(GridDataBuilder.create().grab(true, false).hint(560, -1).build());
        Text text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setFont(JFaceResources.getTextFont());
        text.setText(prompt);
        text.setLayoutData(GridDataBuilder.create().grab(true, true).hint(560, 320).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK_ID is created, labelled Close, so closing by the button always returns OK and
        // there is no cancel.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
}
