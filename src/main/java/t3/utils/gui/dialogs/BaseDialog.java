/*
 * JFace dialog that allows resizing and maximizing; the default OK and Cancel button bar is
 * inherited.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable modal dialog with OK and Cancel buttons; subclasses build its area.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Shell parentShell) {
        super(parentShell);
        // RESIZE and MAX are added to the inherited shell style, so a maximize button appears as
        // well as resizable borders.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
