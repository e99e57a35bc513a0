/*
 * Adds undocking to a tab area: open builds a new top-level window with a tab area of its own,
 * moves the tab into it, and marks that area to close its window once it empties. moveTo is the
 * docking direction and simply uses the inherited moveTab.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A tab area that can undock tabs into windows of their own and dock them back (one of the names
 * under which the window's tab area is known; see {@link TabFolder}).
 */
public class TabDocker extends TabFolder {

    public TabDocker(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Undocks the tab into a new window with a tab area of its own, at the bounds given (null: at
     * the size of the tab, offset from it). The window closes when its last tab is closed or
     * moved away.
     */
    public Shell open(ClosableTab tab, Rectangle bounds) {
        if (tab == null || tab.isDisposed()) {
            // A null or disposed tab opens no window and returns null.
            return null;
        }
        Shell owner = getShell();
        // Made on the owner's display rather than as a child shell, so the new window is
        // independent of the owner window.
        Shell window = new Shell(owner.getDisplay(), SWT.SHELL_TRIM);
        window.setText(tab.getText());
        window.setImages(owner.getImages());
        window.setLayout(new FillLayout());
        TabManager folder = new TabManager(window, SWT.NONE);
        Rectangle area = tab.getParent().getClientArea();
        // With no bounds given and the owner at x=100, y=50, a tab area of 400x300 gives x=160,
        // y=110 at the 600x400 minimum; an area of 800x700 keeps 800x700.
        Rectangle start = bounds != null ? bounds
                : new Rectangle(owner.getBounds().x + 60, owner.getBounds().y + 60, Math.max(area.width, 600),
                        Math.max(area.height, 400));
        window.setBounds(start);
        // Appends the tab to the new area's only container, which attaches and selects it there
        // and lets the old area collapse or close.
        folder.moveTab(tab, folder.getActiveContainer(), -1);
        // Set only after the move: the new area is empty until then, and an earlier check would
        // close the window.
        folder.closeWhenEmpty();
        window.open();
        return window;
    }

    /** Docks the tab into the container at the index (-1: at the end). */
    public ClosableTab moveTo(ClosableTab tab, TabContainer container, int index) {
        // An index of -1 or one past the end appends; moving into the tab's own container returns
        // the tab unchanged.
        return moveTab(tab, container, index);
    }
}
