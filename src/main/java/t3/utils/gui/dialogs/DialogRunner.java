/*
 * Message dialog driven by DialogOptions. The severity chooses the icon. Non-blank details add a
 * clickable label that calls handleMouseUp through MouseUpHandler to show or hide a text box. The
 * optional extra button closes the dialog and then runs its action. The static open method turns
 * the return code into 0 for OK and -1 for anything else.
 */
package t3.utils.gui.dialogs;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.SwtUtils;

/**
 * Message dialog with a severity icon, a "Show details" toggle that reveals the technical details
 * (e.g. a stack trace) and an optional extra button (e.g. "Ask AI Helper"). Returns 0 for OK, -1
 * when closed otherwise.
 */
public class DialogRunner extends IconAndMessageDialog {

    /**
     * An ID above CLIENT_ID that does not clash with the standard JFace button IDs.
     */
    private static final int EXTRA_ID = IDialogConstants.CLIENT_ID + 1;
    private static final String SHOW_DETAILS = "Show details \u25B8";
    private static final String HIDE_DETAILS = "Hide details \u25BE";

    private final String title;
    private final DialogOptions options;
    private Label detailsToggle;
    private Text detailsText;

    DialogRunner(Shell parentShell, String title, String message, DialogOptions options) {
        super(parentShell);
        this.title = title;
        // message is the field inherited from IconAndMessageDialog; null becomes empty so the
        // message area always gets a string.
        this.message = message == null ? "" : message;
        this.options = options == null ? new DialogOptions() : options;
    }

    public static DialogOptions options() {
        return new DialogOptions();
    }

    /**
     * Opens the dialog and returns 0 when closed with OK, -1 otherwise.
     */
    public static int open(Shell shell, String title, String content, DialogOptions options) {
        // A disposed shell cannot be a parent, so the dialog then opens without one and focus is
        // not restored afterwards.
        Shell parent = SwtUtils.isDisposed(shell) ? null : shell;
        DialogRunner dialog = new DialogRunner(parent, title, content, options);
        int result = dialog.open();
        if (parent != null) {
            // Returns focus to the parent shell after the modal dialog closes.
            SwtUtils.restoreFocus(parent);
        }
        // The extra button's EXTRA_ID and a close from the window both map to -1, so callers
        // cannot tell them apart.
        return result == IDialogConstants.OK_ID ? 0 : -1;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(StringUtils.defaultString(title));
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    public Image getImage() {
        // INFO and WARNING get their own icons; ERROR and any other value use the error icon.
        switch (options.severity) {
            case INFO:
                return getInfoImage();
            case WARNING:
                return getWarningImage();
            default:
                return getErrorImage();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        createMessageArea(area);
        if (StringUtils.isNotBlank(options.details)) {
            // An empty label takes up one grid cell so that the toggle falls into the next cell.
            new Label(area, SWT.NONE);
            detailsToggle = new Label(area, SWT.NONE);
            detailsToggle.setText(SHOW_DETAILS);
            detailsToggle.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
            detailsToggle.setCursor(area.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
            detailsToggle.addMouseListener(new MouseUpHandler(this));

            detailsText = new Text(area, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
            detailsText.setText(options.details);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
            // Preferred size of 15 lines by 90 characters of the dialog font once the details are
            // shown.
            data.heightHint = convertHeightInCharsToPixels(15);
            data.widthHint = convertWidthInCharsToPixels(90);
            // The text box starts both invisible and excluded, so the hidden details take up no
            // layout space; handleMouseUp changes both together.
            data.exclude = true;
            detailsText.setLayoutData(data);
            detailsText.setVisible(false);
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Both the flag and an action are needed; a flag without an action shows no extra button,
        // so the action run at 1045 is never null.
        if (options.showExtraButton && options.onExtraButton != null) {
            createButton(parent, EXTRA_ID, StringUtils.defaultIfBlank(options.extraButtonText, "More"), false);
        }
        // OK is the only standard button and the default one.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == EXTRA_ID) {
            // The dialog closes before the action runs, so the action can open another window;
            // open() then returns EXTRA_ID, which the static open maps to -1.
            setReturnCode(buttonId);
            close();
            options.onExtraButton.run();
            return;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Shows or hides the details below the message and resizes the dialog to fit.
     */
    void handleMouseUp() {
        // Without a details box, or after it has been disposed, a click does nothing.
        if (SwtUtils.isDisposed(detailsText)) {
            return;
        }
        boolean show = !detailsText.getVisible();
        detailsText.setVisible(show);
        ((GridData) detailsText.getLayoutData()).exclude = !show;
        detailsToggle.setText(show ? HIDE_DETAILS : SHOW_DETAILS);
        Shell shell = getShell();
        // The height is recomputed for the current width and the shell is set to it, so it grows
        // when the details appear and shrinks again when they are hidden.
        Point size = shell.computeSize(shell.getSize().x, SWT.DEFAULT);
        shell.setSize(shell.getSize().x, size.y);
        shell.layout(true, true);
    }
}
