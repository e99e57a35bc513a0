/*
 * A SashForm that adds SWT.SMOOTH to the given style, so the panes resize live while dragged.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A splitter between a tree area and a preview below it.
 */
public class SashSplitter extends SashForm {

    public SashSplitter(Composite parent, int style) {
        super(parent, style | org.eclipse.swt.SWT.SMOOTH);
    }
}
