/*
 * A plain composite in the theme's default background that keeps a reference to its sidebar and
 * lays out its children again whenever it is resized.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.theming.ThemeDefaults;

/**
 * The upper part of the sidebar's button strip (server tree, AI helper); its buttons are redrawn
 * with the sidebar when it collapses or expands.
 */
class TopPanel extends Composite {

    private final SidebarComposite sidebar;

    TopPanel(SidebarComposite sidebar, Composite parent, int style) {
        super(parent, style);
        this.sidebar = sidebar;
        setBackground(ThemeDefaults.defaultBackground());
        // Lays out the children again on every resize, except once the owning sidebar has been
        // disposed.
        addListener(org.eclipse.swt.SWT.Resize, e -> {
            if (!sidebar.isDisposed()) {
                layout(true);
            }
        });
    }

    @Override
    protected void checkSubclass() {
        // subclassing Composite is allowed
    }
}
