/*
 * Adds no behaviour: the constructor hands the parent composite and SWT style straight to the
 * Connection superclass.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Composite;

/**
 * The tab area of a window: the class that is made (see {@link TabFolder} for what it does; the
 * classes between are the other names the code knows it by).
 */
public class TabManager extends Connection {

    public TabManager(Composite parent, int style) {
        super(parent, style);
    }
}
