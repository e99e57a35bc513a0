package app.utils.gui;

import org.eclipse.swt.widgets.Composite;

/** placeholder */
public class HintTextBox extends Composite {
    public HintTextBox(Composite parent, String hint) { super(parent, 0); }
    public HintTextBox(Composite parent, String hint, int style) { super(parent, 0); }
}
