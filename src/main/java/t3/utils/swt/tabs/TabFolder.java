/*
 * Lays out a window's tabs as TabContainers, nested in SashForms once split. It keeps a static
 * registry of live folders, added on construction and removed on dispose or release.
 * activeContainer follows selection, clicks and focus in a container and is updated by attachTab.
 * recentTabs is a most-recent-first list that picks the tab to select after a close. moveTab
 * rebuilds a tab item in the target container, then lets the emptied source collapse its split or
 * close its window.
 */
package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * The tab area of a window: one or more {@link TabContainer}s (several once the user splits the
 * area) holding the window's tabs. It tracks which container is active, opens, selects, moves and
 * closes tabs, and knows the tab areas of all open windows.
 */
public class TabFolder extends Composite {

    /**
     * A copy-on-write list, so dispose listeners and release can remove entries while forShell or
     * allFolders iterate over a snapshot.
     */
    private static final List<TabFolder> ALL = new CopyOnWriteArrayList<>();

    /**
     * Only containers made by createContainer, in creation order; each one removes itself in its
     * dispose listener.
     */
    private final List<TabContainer> containers = new ArrayList<>();
    /** Tabs by last selection, most recent first; closing a tab selects the one used before it. */
    private final LinkedList<ClosableTab> recentTabs = new LinkedList<>();
    /**
     * attachTab iterates a snapshot, so a listener added during dispatch is told only from the
     * next tab on.
     */
    private final List<Consumer<ClosableTab>> tabListeners = new CopyOnWriteArrayList<>();
    /**
     * May become null or disposed; getActiveContainer repairs it on read.
     */
    private TabContainer activeContainer;
    /**
     * False unless closeWhenEmpty is called, so ordinary windows stay open with no tabs.
     */
    private boolean closeWhenEmpty;

    public TabFolder(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        // A new folder always starts with one container placed directly under it, filling it
        // through the FillLayout.
        activeContainer = createContainer(this);
        ALL.add(this);
        addDisposeListener(e -> ALL.remove(this));
    }

    @Override
    protected void checkSubclass() {
        // subclassing Composite is allowed
    }

    // ------------------------------------------------------------------ registry

    /** The tab area of the shell, or null when the shell has none. */
    public static TabFolder forShell(Shell shell) {
        for (TabFolder folder : ALL) {
            // Shells are compared by identity, and the first live match in registration order
            // wins.
            if (!folder.isDisposed() && folder.getShell() == shell) {
                return folder;
            }
        }
        return null;
    }

    /** The tab areas of all open windows, the main window's first. */
    public static List<TabFolder> allFolders() {
        // A fresh list on every call, in registration order, so callers may change it freely.
        List<TabFolder> folders = new ArrayList<>();
        for (TabFolder folder : ALL) {
            if (!folder.isDisposed()) {
                folders.add(folder);
            }
        }
        return folders;
    }

    // ------------------------------------------------------------------ containers

    private TabContainer createContainer(Composite parent) {
        TabContainer container = new TabContainer(parent, this);
        containers.add(container);
        // A user selection makes the container active and moves the chosen tab to the front of
        // recentTabs.
        container.addListener(SWT.Selection, e -> {
            activeContainer = container;
            if (e.item instanceof ClosableTab tab) {
                touch(tab);
            }
        });
        // A click or focus on a strip, even an empty one, makes it the container new tabs go to.
        container.addListener(SWT.MouseDown, e -> activeContainer = container);
        container.addListener(SWT.FocusIn, e -> activeContainer = container);
        container.addCTabFolder2Listener(new CTabFolder2Adapter() {
            @Override
            public void close(CTabFolderEvent event) {
                if (event.item instanceof ClosableTab tab) {
                    // Vetoing the built-in close lets closeTab ask the content first and dispose
                    // the item and its content itself; items that are not ClosableTab close
                    // normally.
                    event.doit = false;
                    closeTab(tab, true);
                }
            }
        });
        container.addDisposeListener(e -> {
            containers.remove(container);
            if (activeContainer == container) {
                // Falls back to the first remaining container, or to null when none is left.
                activeContainer = containers.isEmpty() ? null : containers.get(0);
            }
        });
        return container;
    }

    /** The container the user worked in last. */
    public TabContainer getActiveContainer() {
        if (activeContainer == null || activeContainer.isDisposed()) {
            // For example, if the active container was disposed outside the dispose listener, the
            // first live container in creation order takes its place.
            activeContainer = containers.stream().filter(c -> !c.isDisposed()).findFirst().orElse(null);
        }
        return activeContainer;
    }

    public List<TabContainer> getContainers() {
        // An unmodifiable copy, so callers cannot add or remove containers.
        return List.copyOf(containers);
    }

    /**
     * Splits the area of the container: a new container is placed beside it (SWT.VERTICAL) or
     * below it (SWT.HORIZONTAL) and the container's selected tab moves there. A container with
     * fewer than two tabs is not split.
     */
    public TabContainer split(TabContainer container, int orientation) {
        // Returns null when the container has fewer than two tabs, because moving the selected tab
        // out would leave it empty.
        if (container == null || container.isDisposed() || container.getItemCount() < 2) {
            return null;
        }
        ClosableTab selected = container.getSelectedTab();
        Composite parent = container.getParent();
        // The outer sash's weights are read before the new sash joins it, then put back after the
        // container moves in, so the slot keeps its size.
        int[] weights = parent instanceof SashForm ? ((SashForm) parent).getWeights() : null;
        // Asking for SWT.VERTICAL (beside) builds a HORIZONTAL SashForm, which lays its children
        // out left to right; SWT.HORIZONTAL stacks them.
        SashForm sash = new SashForm(parent, orientation == SWT.VERTICAL ? SWT.HORIZONTAL : SWT.VERTICAL);
        // SashForm lays out children in z-order, so placing the sash above the container gives it
        // the container's slot.
        sash.moveAbove(container);
        if (parent instanceof SashForm parentSash) {
            container.setParent(sash);
            parentSash.setWeights(weights);
        } else {
            container.setParent(sash);
        }
        // Created after the old container joins the sash, so the new one comes second: to the
        // right or below.
        TabContainer added = createContainer(sash);
        sash.setWeights(1, 1);
        if (selected != null) {
            // moveTab selects the tab there and makes the new container active.
            moveTab(selected, added, -1);
        }
        layout(true, true);
        return added;
    }

    /** Removes an emptied container of a split area and gives its room back to its neighbour. */
    private void collapse(TabContainer container) {
        // Keeps the last container of the folder even when empty, and leaves any container that
        // still has tabs.
        if (containers.size() < 2 || container.getItemCount() > 0) {
            return;
        }
        Composite sash = container.getParent();
        container.dispose();
        // A container sitting directly in the folder has no sash to unwrap.
        if (sash instanceof SashForm && sash != this) {
            // Sash dividers are children of the SashForm too, so they are left out of the count.
            Control[] rest = Arrays.stream(sash.getChildren()).filter(c -> !(c instanceof org.eclipse.swt.widgets.Sash))
                    .toArray(Control[]::new);
            // When one control is left, it takes the sash's place in the parent and the sash is
            // disposed. For example, splitting A|B and then emptying B leaves A where the sash
            // was.
            if (rest.length == 1) {
                rest[0].setParent(sash.getParent());
                rest[0].moveAbove(sash);
                sash.dispose();
            }
        }
        layout(true, true);
    }

    // ------------------------------------------------------------------ tabs

    /** Makes a new tab at the end of the container; the caller gives it its control, then adds it. */
    public ClosableTab createTab(TabContainer container) {
        // The item is neither selected nor recorded, and listeners are not told, until
        // addTab(ClosableTab) or attachTab is called.
        return new ClosableTab(target(container), SWT.CLOSE);
    }

    /** Makes a new tab at the index of the container (at the end for an index out of range). */
    public ClosableTab addTab(TabContainer container, int index, boolean select) {
        TabContainer target = target(container);
        // In a container with 3 tabs, an index from 0 to 3 inserts at that place; -1 or 5 appends.
        ClosableTab tab = index >= 0 && index <= target.getItemCount()
                ? new ClosableTab(target, SWT.CLOSE, index) : new ClosableTab(target, SWT.CLOSE);
        // An unselected new tab stays out of recentTabs and out of listener calls.
        if (select) {
            attachTab(tab);
        }
        return tab;
    }

    /** Makes a new tab at the end of the container, selected at once when asked. */
    public ClosableTab addTab(TabContainer container, boolean select) {
        return addTab(container, -1, select);
    }

    /** Shows a tab made by {@link #createTab}: selects it and tells the listeners. */
    public void addTab(ClosableTab tab) {
        attachTab(tab);
    }

    /** Selects the tab in its container, makes that container active and tells the listeners. */
    public void attachTab(ClosableTab tab) {
        // A null or disposed tab is ignored.
        if (tab == null || tab.isDisposed()) {
            return;
        }
        TabContainer container = tab.getOwner();
        container.setSelection(tab);
        // Set here because a programmatic setSelection sends no SWT.Selection event, so the
        // container listener would not run.
        activeContainer = container;
        touch(tab);
        // Listeners run after the tab is selected and recorded as most recent.
        for (Consumer<ClosableTab> listener : tabListeners) {
            listener.accept(tab);
        }
        container.layout(true, true);
    }

    /** Selects the tab and brings its window to the front. */
    public void showTab(ClosableTab tab) {
        if (tab == null || tab.isDisposed()) {
            return;
        }
        attachTab(tab);
        Shell shell = tab.getParent().getShell();
        // Restored from minimized before forceActive, so the window comes forward visibly.
        shell.setMinimized(false);
        shell.forceActive();
        Control content = tab.getControl();
        if (content != null && !content.isDisposed()) {
            content.setFocus();
        }
    }

    /** Tells the listener about every tab shown through {@link #attachTab}. */
    public void addTabListener(Consumer<ClosableTab> listener) {
        tabListeners.add(listener);
    }

    /** All tabs of all containers. */
    public ClosableTab[] getTabs() {
        // Ordered by container creation order, then by display order inside each container.
        return containers.stream().filter(c -> !c.isDisposed()).flatMap(c -> Arrays.stream(c.getTabs()))
                .toArray(ClosableTab[]::new);
    }

    /** The selected tab of the active container, or null. */
    public ClosableTab getSelectedTab() {
        TabContainer container = getActiveContainer();
        return container == null ? null : container.getSelectedTab();
    }

    /** The tab showing the content, or null. */
    public ClosableTab findTab(DocumentTab content) {
        for (ClosableTab tab : getTabs()) {
            // Compared by identity; content shown by no tab gives null.
            if (tab.getControl() == content) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Moves the tab to another container (of this or another window's folder) at the index (-1: at
     * the end). The content is given to a new tab item there and the old item is disposed; the
     * tab's move listeners are told.
     */
    public ClosableTab moveTab(ClosableTab tab, TabContainer target, int index) {
        // Does nothing and returns the same tab when the tab or target is missing or disposed, or
        // when the target already owns the tab; reordering inside one container is not done here.
        if (tab == null || tab.isDisposed() || target == null || target.isDisposed() || tab.getOwner() == target) {
            return tab;
        }
        TabContainer source = tab.getOwner();
        Control content = tab.getControl();
        ClosableTab moved = index >= 0 && index <= target.getItemCount()
                ? new ClosableTab(target, SWT.CLOSE, index) : new ClosableTab(target, SWT.CLOSE);
        moved.setText(tab.getText());
        moved.setImage(tab.getImage());
        moved.setToolTipText(tab.getToolTipText());
        moved.setShowClose(tab.getShowClose());
        // The data object is shared by reference, not copied.
        moved.setData(tab.getData());
        // The old item gives up the content before it moves, so the two items never hold it at
        // once.
        tab.setControl(null);
        if (content != null && !content.isDisposed()) {
            // setParent returns false where the platform cannot reparent; only a warning is logged
            // and the move goes on.
            if (!content.setParent(target)) {
                Logger.warn("Tab content can't be moved on this platform");
            }
            moved.setControl(content);
        }
        // Move listeners are told while the old item is still alive, before its disposal below.
        tab.movedTo(moved);
        // The old item leaves recentTabs; the new one enters through attachTab.
        recentTabs.remove(tab);
        tab.dispose();
        // Attaches in the target's folder, which may belong to another window; that folder's
        // active container and listeners are updated, not this one's.
        target.getControl().attachTab(moved);
        if (source.getControl() != null && !source.isDisposed()) {
            // Runs on the source's folder: it collapses an emptied split container and may close
            // an undocked window that now has no tabs.
            source.getControl().collapse(source);
            source.getControl().closeIfEmpty();
        }
        return moved;
    }

    /**
     * Closes the tab: with confirm, its content is asked first (unsaved changes) and may refuse.
     * The tab used before it is selected afterwards.
     */
    public boolean closeTab(ClosableTab tab, boolean confirm) {
        if (tab == null || tab.isDisposed()) {
            // A missing or already disposed tab counts as closed.
            return true;
        }
        DocumentTab content = tab.getContent();
        if (confirm && content != null && !content.isDisposed() && !content.confirmClose()) {
            // A refusal keeps the tab open and reports false.
            return false;
        }
        TabContainer container = tab.getOwner();
        // Removed before the lookup below, so the first live entry is the tab used before this
        // one.
        recentTabs.remove(tab);
        Control control = tab.getControl();
        tab.dispose();
        if (control != null && !control.isDisposed()) {
            control.dispose();
        }
        ClosableTab previous = recentTabs.stream().filter(t -> !t.isDisposed()).findFirst().orElse(null);
        // Reselects only within the same container. For example, with recentTabs [A, C, B], A and
        // B in one container and C in another, closing A leaves that container with CTabFolder's
        // own choice, because C comes first.
        if (previous != null && previous.getOwner() == container) {
            container.setSelection(previous);
        }
        collapse(container);
        closeIfEmpty();
        return true;
    }

    /** Closes every tab without asking. */
    public void closeAll() {
        // Iterates a snapshot array; each close may collapse containers or schedule the window to
        // close.
        for (ClosableTab tab : getTabs()) {
            closeTab(tab, false);
        }
    }

    /** Forgets the order in which tabs were used. */
    public void clear() {
        // Tabs stay open; until they are selected again, closes fall back to CTabFolder's own
        // selection.
        recentTabs.clear();
    }

    /** Takes this folder out of the list of open tab areas (its window is being closed). */
    public void release() {
        // Removed before disposal, so forShell and allFolders stop returning this folder at once.
        ALL.remove(this);
        tabListeners.clear();
    }

    /** Enables or disables the tabs: all containers, or only the active one. */
    public void setEnabled(boolean enabled, boolean activeOnly) {
        for (TabContainer container : containers) {
            // With activeOnly, getActiveContainer may repair the active container as a side
            // effect.
            if (!container.isDisposed() && (!activeOnly || container == getActiveContainer())) {
                container.setEnabled(enabled);
            }
        }
    }

    /** Closes this folder's window once its last tab is closed or moved away (undocked windows). */
    public void closeWhenEmpty() {
        closeWhenEmpty = true;
    }

    private void closeIfEmpty() {
        if (closeWhenEmpty && !isDisposed() && getTabs().length == 0) {
            // Deferred until the current event work is done, such as a moveTab still in progress,
            // and checked again in case a tab arrived in between.
            getDisplay().asyncExec(() -> {
                if (!isDisposed() && getTabs().length == 0) {
                    getShell().close();
                }
            });
        }
    }

    private TabContainer target(TabContainer container) {
        // A null or disposed container falls back to the active one, which is itself null when no
        // container is left.
        return container != null && !container.isDisposed() ? container : getActiveContainer();
    }

    private void touch(ClosableTab tab) {
        // Removing before adding keeps each tab in the list at most once.
        recentTabs.remove(tab);
        recentTabs.addFirst(tab);
    }
}
