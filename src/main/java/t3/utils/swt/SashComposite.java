/*
 * A SashForm with the caller's style whose checkSubclass override is empty, so constructing this
 * subclass runs no subclass check.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form (two or more panes with draggable sashes between them) that may be subclassed.
 */
public class SashComposite extends SashForm {

    public SashComposite(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void checkSubclass() {
        // subclassing SashForm is allowed here
    }
}
