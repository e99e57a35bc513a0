/*
 * A SashForm subclass that passes the parent and the style through unchanged.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * Two or more areas split by a movable sash; one of them can be shown alone (maximized).
 */
public class SplitComposite extends SashForm {

    public SplitComposite(Composite parent, int style) {
        super(parent, style);
    }
}
