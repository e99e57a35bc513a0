/*
 * A SashForm that adds SWT.SMOOTH for live resizing, sets its sash width from SwtUtils.scale(5)
 * and leaves checkSubclass empty, so this subclass runs no subclass check.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The sidebar's split between the connection tree and the sections below it (operations, my
 * resources); a section can be hidden by maximising the tree.
 */
public class SplitPanel extends SashForm {

    public SplitPanel(Composite parent, int style) {
        super(parent, style | SWT.SMOOTH);
        setSashWidth(SwtUtils.scale(5));
    }

    @Override
    protected void checkSubclass() {
        // subclassing SashForm is allowed
    }
}
