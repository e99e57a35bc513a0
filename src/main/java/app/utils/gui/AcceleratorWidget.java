package app.utils.gui;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** placeholder */
public class AcceleratorWidget extends MenuItem {
    public AcceleratorWidget(Menu menu, int style) { super(menu, style); }
    @Override protected void checkSubclass() { }
}
