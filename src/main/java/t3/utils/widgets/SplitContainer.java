/*
 * Adds SWT.SMOOTH, so panes resize live while the sash is dragged, and the INHERIT_DEFAULT
 * background mode, so children draw the parent's background.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form whose panes keep their share when the window is resized and whose sash is painted
 * in the parent's background.
 */
public class SplitContainer extends SashForm {

    public SplitContainer(Composite parent, int style) {
        super(parent, style | SWT.SMOOTH);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
    }
}
