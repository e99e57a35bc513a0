/*
 * A CTabFolder used as one tab strip of a folder. It shows close buttons on all tabs and a
 * most-recently-used overflow list. Its three accessors return the same owning folder under
 * different names, and the tab accessors skip items that are not ClosableTab.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

/**
 * One tab strip of a {@link TabFolder}: the folder holds one container, or several side by side
 * once the user splits it. Its items are {@link ClosableTab}s whose controls are the tab contents.
 */
public class TabContainer extends CTabFolder {

    private final TabFolder folder;

    public TabContainer(Composite parent, TabFolder folder) {
        // SWT.CLOSE gives every item a close button; closing is handled by listeners the folder
        // adds.
        super(parent, SWT.BORDER | SWT.CLOSE | SWT.FLAT);
        this.folder = folder;
        setSimple(false);
        // Shows the close button on unselected tabs too, not only on the selected one.
        setUnselectedCloseVisible(true);
        setMRUVisible(true);
    }

    /**
     * Widget.checkSubclass rejects subclasses by default; this empty override allows this one.
     */
    @Override
    protected void checkSubclass() {
        // subclassing CTabFolder is allowed
    }

    /** The folder this container belongs to. */
    public TabFolder getControl() {
        return folder;
    }

    /** The tab area (folder) this container is part of. */
    public TabFolder getRoot() {
        return folder;
    }

    /** The folder this container belongs to, which can move its tabs to other containers or windows. */
    public TabDocker getConnection() {
        // The cast holds only when the owning folder is a TabDocker or a subclass of it; otherwise
        // it throws ClassCastException.
        return (TabDocker) folder;
    }

    /** The selected tab, or null. */
    public ClosableTab getSelectedTab() {
        CTabItem item = getSelection();
        // Returns null when nothing is selected or when the selection is a plain CTabItem.
        return item instanceof ClosableTab ? (ClosableTab) item : null;
    }

    /** The content of the selected tab, or null when no tab is selected or it has no document content. */
    public DocumentTab getActiveTab() {
        ClosableTab tab = getSelectedTab();
        return tab == null || tab.isDisposed() ? null : tab.getContent();
    }

    /** The tabs of this container in display order. */
    public ClosableTab[] getTabs() {
        // Keeps getItems order, which is display order, and leaves out items that are not
        // ClosableTab.
        return java.util.Arrays.stream(getItems())
                .filter(ClosableTab.class::isInstance)
                .map(ClosableTab.class::cast)
                .toArray(ClosableTab[]::new);
    }
}
