/*
 * A SashForm that always adds SWT.SMOOTH to the caller's style, so the panes resize live while a
 * sash is dragged.
 */
package t3.utils.swt;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * A sash form (splitter) whose panes the user can resize; the weights are kept when the window is resized.
 */
public class ResizableSashForm extends SashForm {

    public ResizableSashForm(Composite parent, int style) {
        super(parent, style | org.eclipse.swt.SWT.SMOOTH);
    }
}
