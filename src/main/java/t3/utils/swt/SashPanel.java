/*
 * A SashForm that adds SWT.SMOOTH to the given style, so the panes follow the sash live while it
 * is dragged.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A splitter of two or more panels side by side or one above the other.
 */
public class SashPanel extends SashForm {

    public SashPanel(Composite parent, int style) {
        super(parent, style | org.eclipse.swt.SWT.SMOOTH);
    }
}
