/*
 * Combines the shared behaviour of SidebarItemBase with the SidebarEntry contract. It passes the
 * parent, the active-state supplier and the SWT style through unchanged and adds no state of its
 * own.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;

/**
 * An entry of the sidebar's button strip: it shows itself active while its section (or view) is
 * open, and can be clicked (see {@link SidebarButton}).
 */
public abstract class SidebarItem extends SidebarItemBase implements SidebarEntry {

    protected SidebarItem(Composite parent, Supplier<Boolean> activeSupplier, int style) {
        super(parent, activeSupplier, style);
    }
}
