/*
 * Gives the View menu its names for the tab area. Both container getters return
 * getActiveContainer, and getActiveControl reads the control of the selected tab.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;

/** The tab area of a window as the View menu sees it: the active editor area and its tab (see {@link TabFolder}). */
public class TabWorkspace extends TabFolderBase {

    public TabWorkspace(Composite parent, int style) {
        super(parent, style);
    }

    /** The container being worked in, the one Split acts on. */
    public TabContainer getActiveEditor() {
        return getActiveContainer();
    }

    public TabContainer getTabContainer() {
        return getActiveContainer();
    }

    /** The content of the selected tab of the active container, or null. */
    public Control getActiveControl() {
        ClosableTab tab = getSelectedTab();
        // A disposed tab counts as no selection, so the control of a closed tab is never returned.
        return tab == null || tab.isDisposed() ? null : tab.getControl();
    }
}
