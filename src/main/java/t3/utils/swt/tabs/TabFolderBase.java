/*
 * Adds only getActiveTab, which returns the active container rather than a tab, under the name its
 * callers use.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.widgets.Composite;

/** The tab area of a window under the name the AI helper uses (see {@link TabFolder}). */
public class TabFolderBase extends DocumentTabFolder {

    public TabFolderBase(Composite parent, int style) {
        super(parent, style);
    }

    /** The active container. */
    public TabContainer getActiveTab() {
        return getActiveContainer();
    }
}
