/*
 * A CTabItem carrying two flags, error and loading, that drive the title colour. It also holds a
 * list of listeners that is handed from item to item when the tab's content moves to another
 * folder. The mover creates the new item and then calls movedTo on the old one. movedTo notifies
 * each listener with the old and new item and registers it on the new item, so listeners follow
 * the tab across any number of moves.
 */
package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;

/**
 * A tab item of the main window's tab folders. Its content is a {@link DocumentTab}; it can show a
 * loading and an error state, and tells listeners when it is moved to another folder (which
 * replaces the item by a new one there).
 */
public class ClosableTab extends CTabItem {

    private final List<BiConsumer<ClosableTab, ClosableTab>> moveListeners = new ArrayList<>();
    private boolean error;
    private boolean loading;

    public ClosableTab(final CTabFolder parent, final int style) {
        super(parent, style);
    }

    public ClosableTab(final CTabFolder parent, final int style, final int index) {
        super(parent, style, index);
    }

    /**
     * SWT rejects subclasses of its widgets outside its own packages unless checkSubclass is
     * overridden to do nothing.
     */
    @Override
    protected void checkSubclass() {
        // this subclass only adds state, so it is allowed
    }

    /**
     * The folder the tab sits in.
     */
    public CTabFolder getTabFolder() {
        return getParent();
    }

    public CTabFolder getParentFolder() {
        return getParent();
    }

    /**
     * The tab container (the folder) that owns this tab, or null when the folder is not one.
     */
    public TabContainer getOwner() {
        Object folder = getParent();
        return folder instanceof TabContainer ? (TabContainer) folder : null;
    }

    /**
     * The tab's content, or null when it has none (yet) or the content is not a DocumentTab.
     */
    /** The control the tab shows, visible only while the tab is selected. */
    public org.eclipse.swt.widgets.Control getContentArea() {
        return getControl();
    }

    public DocumentTab getContent() {
        return getControl() instanceof DocumentTab ? (DocumentTab) getControl() : null;
    }

    /**
     * Sets the title; the tab shows its plain text.
     */
    public void setTitle(final StyledString title) {
        // A null title shows as an empty tab text; only the plain string is kept and its styles
        // are dropped.
        setText(title == null ? "" : title.getString());
    }

    /**
     * Shows the title in red while the tab's content is in an error state.
     */
    public void setError(final boolean error) {
        this.error = error;
        updateForeground();
    }

    /**
     * Greys the title while the tab's content loads.
     */
    public void startLoading() {
        loading = true;
        updateForeground();
    }

    public void stopLoading() {
        loading = false;
        updateForeground();
    }

    private void updateForeground() {
        // Flags may change after the item is closed, and the colour is then left alone.
        if (isDisposed()) {
            return;
        }
        // Error wins over loading, and with neither set, null restores the item's default colour.
        // setError(true) during loading shows red, and a later stopLoading keeps it red.
        Color color = error ? getDisplay().getSystemColor(SWT.COLOR_RED)
                : loading ? getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
        setForeground(color);
    }

    /**
     * Registers a listener told (old item, new item) when the tab is moved to another folder.
     */
    public void onSelectionChanged(final BiConsumer<ClosableTab, ClosableTab> listener) {
        moveListeners.add(listener);
    }

    /**
     * Called by whoever moves the tab, once the new item shows the content: tells the listeners and
     * hands them on to the new item.
     */
    public void movedTo(final ClosableTab newItem) {
        // Iterates a copy, so a listener that registers further listeners on this item while being
        // told does not disturb the loop.
        for (BiConsumer<ClosableTab, ClosableTab> listener : new ArrayList<>(moveListeners)) {
            listener.accept(this, newItem);
            // The new item's list is the one the next move notifies, so each listener keeps
            // following the tab.
            newItem.onSelectionChanged(listener);
        }
    }
}
