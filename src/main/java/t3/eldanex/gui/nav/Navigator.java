/*
 * Gives the main window's navigation composite a small API. It relays layout refreshes to the
 * composite and tab-opening requests to the AppWindow it was built with. Only openWithTab touches
 * the tree itself: it selects the given node first, because the opened tab acts on the tree's
 * selection. The source string is passed through unchanged.
 */
package t3.eldanex.gui.nav;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabContainer;

/**
 * The navigation area of the main window (connection tree and sidebar next to the tabs), and the
 * tabs opened from it for the node selected in the tree: aggregation editor, SQL, IntelliShell.
 * The area is laid out again when the space around it changes (global toolbar shown, hidden or
 * rebuilt).
 */
public class Navigator {

    private final AppWindow appWindow;
    private final Composite control;

    public Navigator(AppWindow appWindow, Composite control) {
        this.appWindow = appWindow;
        this.control = control;
    }

    public Composite getControl() {
        return control;
    }

    /** Lays the navigation area out again and repaints it. */
    public void refresh() {
        // Lets refresh be called safely before the area exists or after it is gone.
        if (SwtUtils.isNullOrDisposed(control)) {
            return;
        }
        // Both flags make every descendant recompute its size, so children pick up the changed
        // space and not only the direct layout.
        control.layout(true, true);
        control.redraw();
    }

    /** Opens the aggregation editor on the selected node; source tells where it was asked for. */
    public void openNamedTab(String source) {
        appWindow.openNamedTab(source);
    }

    /** Opens a SQL query on the selected node in the current tab folder. */
    public void runInCurrentTab(String source) {
        appWindow.runInCurrentTab(source);
    }

    /** Selects the node in the tree and opens IntelliShell on it in the tab folder. */
    public void openWithTab(Object node, TabContainer tabFolder, String source) {
        // The tab always opens. With a null node, or no live tree, it acts on whatever is already
        // selected.
        var viewer = appWindow.getTreePanel().getTreeViewer();
        if (node != null && viewer != null && !viewer.getControl().isDisposed()) {
            // The true flag reveals the node in the tree.
            viewer.setSelection(new StructuredSelection(node), true);
        }
        appWindow.openCodeTab(tabFolder, source);
    }
}
