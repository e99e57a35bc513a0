/*
 * Shows the no-active-license panel in a standalone dialog, centered on its parent shell, with a
 * single Close button. A NoLicensePage builds the panel with an action that closes the dialog with
 * CLOSE_RETURN_CODE, so callers can tell that link apart from the button.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class NoActiveLicenseDialog extends TrayDialog {
    /**
     * The value open() returns when the panel's logout link, rather than the Close button, closed
     * the dialog.
     */
    public static final int CLOSE_RETURN_CODE = 2;

    public NoActiveLicenseDialog(final Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("No active license");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Runnable onCloseAction = () -> {
            setReturnCode(CLOSE_RETURN_CODE);
            close();
        };
        NoLicensePage page = new NoLicensePage("");
        return page.buildPanel(parent, onCloseAction);
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The first computed size becomes the minimum, so the user can enlarge the dialog but not
        // shrink it below its initial layout.
        getShell().setMinimumSize(getShell().getSize());
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        final Rectangle parentBounds = getParentShell().getBounds();
        // Centers on the parent: a parent at x=100 that is 800 wide, with a 400-wide dialog, gives
        // x = (800 - 400) / 2 + 100 = 300.
        final int x = (parentBounds.width - initialSize.x) / 2 + parentBounds.x;
        final int y = (parentBounds.height - initialSize.y) / 2 + parentBounds.y;
        return new Point(x, y);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
    }
}
