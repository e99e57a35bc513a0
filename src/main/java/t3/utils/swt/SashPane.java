/*
 * A SashForm whose sash width comes from SwtUtils.scale(6) and whose checkSubclass is left empty,
 * so this subclass runs no subclass check.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form whose panes (results and query builder in a collection tab) can be resized by the
 * user; the owner stores and restores its weights.
 */
public class SashPane extends SashForm {

    public SashPane(Composite parent, int style) {
        super(parent, style);
        setSashWidth(SwtUtils.scale(6));
    }

    @Override
    protected void checkSubclass() {
        // subclassing SashForm is allowed
    }
}
