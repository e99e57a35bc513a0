/*
 * A widget that edits the sort clause of a visual query. Each sort field is an item widget backed
 * by a SortEntry in sortModel, and a root drop area is kept as the last child. Items are added
 * from code or by drag and drop, and reordered by moving them above a drop target. Each change
 * runs refreshState, which persists state, relayouts, sets the tri-state root button and notifies
 * the callbacks. The drop listeners share the drag fields with this class, and the paint listener
 * draws them as an insertion line and a dotted outline.
 */
package t3.eldanex.mongodb.querybuilder;

import app.utils.SortComposite;
import app.utils.SortContainerDescriptor;
import app.utils.SortDropArea;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import t3.eldanex.mongodb.ui.querybuilder.model.SortDirection;
import t3.eldanex.mongodb.ui.querybuilder.model.SortEntry;
import t3.eldanex.mongodb.ui.querybuilder.model.SortModel;
import app.utils.AppRuntime;
import app.utils.ColumnType;
import app.utils.Feature;
import t3.utils.settings.AppSettings;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.text.EscapeUtil;

public final class SortContainer extends Composite implements Persistable {

    private QueryBuilderCallbacks callbacks;
    /**
     * moveItem uses an item's index in this list as its index in sortModel, so both lists are kept
     * in the same order, with the root drop area last here.
     */
    List children = new ArrayList<>();
    private SortModel sortModel;
    /**
     * The target entered last during a drag; the container's own drop listener promotes it to
     * dropTarget before moving an item.
     */
    SortComposite pendingDropTarget;
    /**
     * The widget a dragged item will be placed above; while it is set and tracking is on, the
     * paint listener draws a line over it.
     */
    SortComposite dropTarget;
    /**
     * The item currently dragged over, drawn as a dotted rectangle.
     */
    private PrivateKeyStoreListener dragOver;
    /**
     * Drop targets in the order they were entered, used by popDragHistory to ignore out-of-order
     * leave events.
     */
    List dragHistory = new ArrayList<>();
    private BooleanOption rootButton;
    private boolean trackingEnabled;

    private static final String CLASS_NAME = "SortContainer";

    /**
     * Restores a persisted container for these params when one exists; otherwise it builds a fresh
     * one and registers it for state saving. The param keys must match the ones the persistence
     * constructor reads.
     */
    public static SortContainer create(
            Composite parent, QueryBuilderCallbacks callbacks,
            BooleanOption btnSelected) {
        ComponentParams params = new ComponentParams(
                "parent", parent, "callbacks", callbacks, "rootBtnInclude", btnSelected);
        SortContainer container = (SortContainer) Persistable
                .restore(SortContainer.class, params);
        if (container == null) {
            container = new SortContainer(parent, callbacks, btnSelected);
            container.registerState();
        }
        return container;
    }

    private SortContainer(Composite parent, QueryBuilderCallbacks callbacks, BooleanOption rootButton) {
        super(parent, SWT.NONE);
        this.sortModel = new SortModel();
        this.callbacks = callbacks;
        this.rootButton = rootButton;
        this.trackingEnabled = AppSettings
                .getInstance().isTrackingEnabled();
        GridLayout layout = GridLayoutBuilder.create().numColumns(1).equalWidth(false).margins(0, 0, 5, 0).spacing(0,
                5).build();
        setLayout(layout);
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        // add root item
        SortDropArea rootItem = new SortDropArea(this, this);
        rootItem.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        // The root is added first, and every later insertion goes at size() - 1, which keeps the
        // root last.
        children.add(rootItem);

        // draw simple cursor
        addPaintListener(event -> {
            event.gc.setAntialias(SWT.ON);
            // The insertion line is drawn only in tracking mode.
            if (dropTarget != null && callbacks.isTracking()) {
                event.gc.setLineWidth(2);
                event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
                // if a new composite is held between two items, determine the top border position
                // and draw the line
                Rectangle r = dropTarget.getBounds();
                // The target's top corners are converted to this container's coordinates because
                // the line is drawn on the container's GC.
                Point s1 = dropTarget.toDisplay(0, 0);
                Point s2 = dropTarget.toDisplay(r.width, 0);
                Point sp1 = toControl(s1);
                Point sp2 = toControl(s2);
                // a tiny line above
                sp1.y -= 2;
                // Both points move 2 pixels up so the line sits just above the target rather than
                // on its edge.
                sp2.y -= 2;
                event.gc.drawLine(sp1.x, sp1.y, sp2.x, sp2.y);
            }
            if (dragOver != null) {
                Rectangle r = dragOver.getBounds();
                Point p1 = dragOver.toDisplay(0, 0);
                Point p2 = dragOver.toDisplay(r.width, r.height);
                // transform to coordinates relative to this container
                Point pc1 = toControl(p1);
                // The outline starts 3 pixels left of and 1 pixel above the item, clamped at 0.
                // For example, an item at (2, 0) gives (0, 0).
                pc1.x = Math.max(0, pc1.x - 3);
                pc1.y = Math.max(0, pc1.y - 1);
                Point pc2 = toControl(p2);
                event.gc.setLineWidth(1);
                event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
                event.gc.setLineStyle(SWT.LINE_DOT);
                event.gc.drawRectangle(pc1.x, pc1.y, pc2.x - pc1.x, pc2.y - pc1.y);
            }
        });

        // handles transferring/ copying sort clauses
        DropTarget target = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
        // Only text transfers are accepted, so dragged data travels as a string.
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        target.addDropListener(new ItemDropListener(this, (Consumer<PrivateKeyStoreListener>) item -> {
            // Promotes the last entered target so moveItem has a place to insert. Without one,
            // moveItem only resets the drag state.
            dropTarget = pendingDropTarget;
            moveItem(item);
        }));
    }

    /**
     * Persistence constructor: it rebuilds the widget from the same params that create passes,
     * then loads the saved sort model.
     */
    public SortContainer(SortContainerDescriptor state, ComponentParams params) {
        this((Composite) params.get("parent"), (QueryBuilderCallbacks) params.get("callbacks"),
                (BooleanOption) params.get("rootBtnInclude"));
        readState(state);
    }

    /**
     * Adds a new field to the sort clause.
     *
     * @param fieldName the name of the field
     */
    public void addField(String fieldName) {
        // New fields sort ascending, open in edit mode and refresh the layout right away.
        addSort(fieldName, true, true);
    }

    /**
     * Adds a new sort item to the clause.
     *
     * @param fieldName the field name to sort for
     * @param asc       <code>true</code> if ascending, <code>false</code> if descending
     * @param edit      <code>true</code> if field name should appear in editable mode
     */
    public void addSort(String fieldName, boolean asc, boolean edit) {
        addSortItem(fieldName, asc, edit, true);
    }

    /**
     * Adds a new sort item to the container.
     *
     * @param fieldName          the field name to sort for
     * @param asc                <code>true</code> if ascending, <code>false</code> if descending
     * @param edit               <code>true</code> if field name should appear in editable mode
     * @param triggerUpdateLayout <code>true</code> if layout update should be triggered after
     *                            item creation
     */
    public void addSortItem(String fieldName, boolean asc, boolean edit,
                            boolean triggerUpdateLayout) {
        // If the visual query builder feature is refused, nothing is added.
        if (!
                AppRuntime.promptForFeature(getShell(),
                        Feature.VISUAL_QUERY_BUILDER)) {
            return;
        }
        SortEntry sortItem = new SortEntry();
        // create sort item
        sortItem.setFieldName(EscapeUtil.FIELD_NAME_ESCAPER.escape(fieldName));
        sortItem.setDirection(asc ? SortDirection.ASCENDING : SortDirection.DESCENDING);
        sortModel.add(sortItem);
        PrivateKeyStoreListener item = createItem(sortItem);
        // The item is inserted just before the root, and moveAbove then puts the widget before the
        // root in the parent's layout order too.
        children.add(
                children.size() - 1, item);
        item.moveAbove((Control) children.get(children.size() - 1));
        item.refreshLayout();
        if (edit) {
            item.startEditing();
        }
        // Passing false lets callers add several items and run refreshState once.
        if (triggerUpdateLayout) {
            refreshState();
        }
    }

    private PrivateKeyStoreListener createItem(
            SortEntry sortItem) {
        return new PrivateKeyStoreListener(this, this,
                sortItem);
    }

    /**
     * Removes the item from both lists but does not dispose its widget.
     */
    public void removeItem(PrivateKeyStoreListener item) {
        children.remove(item);
        sortModel.remove(item.getEntry());
        refreshState();
    }

    public void refreshState() {
        // State is persisted before the relayout, the root button update and the change
        // notifications.
        storeState();
        layout(true, true);
        updateRootButton();
        callbacks.updateLayout();
        callbacks.notifyChanged();
    }

    public void moveItem(PrivateKeyStoreListener item) {
        try {
            if (item != null && dropTarget != null) {
                // Dropping an item on itself changes nothing, but the finally block still clears
                // the drag state.
                if (item == dropTarget) {
                    return;
                }
                children.remove(item);
                sortModel.remove(item.getEntry());
                // The index is taken after removal, so it points at the target's new position.
                // Example: with [A, B, C, root] and A dropped on root, the index is 2, giving [B,
                // C, A, root] and A's entry at model index 2.
                int index = children.indexOf(dropTarget);
                children.add(index, item);
                sortModel.insert(index, item.getEntry());
                item.moveAbove(dropTarget);
                refreshState();
            }
        } catch (Exception x) {
            Logger.error(x);
        } finally {
            // The drag state is cleared whether the move succeeded, failed or was skipped. redraw
            // plus update then repaint at once, so no stale line or outline remains.
            dropTarget = null;
            pendingDropTarget = null;
            dragOver = null;
            dragHistory.clear();
            redraw();
            update();
        }
    }

    /**
     * When the stack is empty, or o is its most recent entry, it pops o and returns true;
     * otherwise it removes o from deeper down and returns false. Example: entering A then B gives
     * [A, B]; a late leave for A removes A and returns false, so B stays the drop target.
     */
    boolean popDragHistory(Object o) {
        int size = dragHistory.size();
        if (size == 0) {
            return true;
        }
        if (dragHistory.get(size - 1) == o) {
            dragHistory
                    .remove(size - 1);
            return true;
        } else {
            dragHistory.remove(o);
            return false;
        }
    }

    public void refreshLayout() {
        // This loop includes the root drop area.
        for (SortComposite item : (List<SortComposite>) children) {
            item.refreshLayout();
        }
    }

    public boolean isEmpty() {
        // True when no entry is included, which also covers an empty model.
        for (SortEntry sortItem : (List<SortEntry>) sortModel.getEntries()) {
            if (sortItem.isIncluded()) {
                return false;
            }
        }
        return true;
    }

    void clear() {
        sortModel.clear();
        // Disposes every widget except the last one, the root drop area.
        while (children.size() > 1) {
            ((Control) children.remove(0))
                    .dispose();
        }
        // Only persists the state; there is no relayout or change notification.
        storeState();
    }

    public void setAllEnabled(boolean enabled) {
        // Sets the flag on every child widget, including the root, and on each item's entry; the
        // root button is not updated here.
        for (SortComposite item : (List<SortComposite>) children) {
            item.setIncluded(enabled);
            if (item instanceof PrivateKeyStoreListener) {
                ((PrivateKeyStoreListener) item).getEntry()
                        .setIncluded(enabled);
            }
        }
    }

    public void updateRootButton() {
        boolean hasAny = sortModel.isAnyIncluded();
        boolean allEnabled = sortModel.isAllIncluded();
        // The button shows TRUE when all entries are included, MIDDLE when some are, and FALSE
        // when none are.
        ColumnType btnState = ColumnType.FALSE;
        if (allEnabled) {
            btnState = ColumnType.TRUE;
        } else if (hasAny) {
            btnState = ColumnType.MIDDLE;
        }
        rootButton.setState(btnState);
    }

    public String toJson() {
        StringBuilder buffer = new StringBuilder();
        boolean first;
        // When no entry is included, the result is an empty document.
        if (isEmpty()) {
            return "{}";
        }
        buffer.append("{ ");
        first = true;
        for (SortComposite child : (List<SortComposite>) children) {
            // Each child that is non-empty and included contributes its own fragment, and
            // fragments are joined with commas. For example, fragments x and y give { x, y }.
            if (!child.isEmpty() && child.isIncluded()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(child.toJson());
            }
        }
        buffer.append(" }");
        return buffer.toString();
    }

    public QueryBuilderCallbacks getCallbacks() {
        return callbacks;
    }

    public void setPendingDropTarget(SortComposite pendingDropTarget) {
        this.pendingDropTarget = pendingDropTarget;
    }

    public void setDropTarget(SortComposite dropTarget) {
        this.dropTarget = dropTarget;
    }

    public SortComposite getDropTarget() {
        return dropTarget;
    }

    public void addDragHistory(Object item) {
        dragHistory.add(item);
    }

    public void clearDragHistory() {
        dragHistory.clear();
    }

    public void setDragOver(PrivateKeyStoreListener dragOver) {
        this.dragOver = dragOver;
    }

    public List getItems() {
        return children;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public static String getSubordinateStateKey() {
        return "sort";
    }

    public final SortContainerDescriptor saveState() {
        SortContainerDescriptor state = new SortContainerDescriptor();
        writeState(state);
        return state;
    }

    private void writeState(SortContainerDescriptor state) {
        // Only the sort model is saved; readState rebuilds the widgets from it.
        state.put("sortState", sortModel.toMap());
    }

    private void readState(SortContainerDescriptor state) {
        // Without saved sort state, the container keeps the empty model from the constructor.
        if (state.get("sortState") != null) {
            // The loaded model replaces the constructor's model, and each entry gets a fresh item
            // widget inserted before the root.
            sortModel = SortModel.fromMap(
                    (Map) state.get("sortState"));
            for (SortEntry sortItem : (List<SortEntry>) sortModel.getEntries()) {
                PrivateKeyStoreListener item = new PrivateKeyStoreListener(this, this, sortItem);
                item.initialize();
                children.add(children.size() - 1, item);
            }
        }

        // Restored widgets are created after the root, so the root is moved below the last
        // restored item to keep it at the bottom on screen.
        if (children.size() > 1) {
            ((Control) children.get(children.size() - 1))
                    .moveBelow((Control) children.get(children.size() - 2));
        }
        // Persists, lays out, updates the root button and notifies the callbacks once for the
        // whole restore.
        refreshState();
    }

    @Override
    public TabDescriptorBase getState() {
        return saveState();
    }
}
