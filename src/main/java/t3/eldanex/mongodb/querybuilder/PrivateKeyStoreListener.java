/*
 * Sort clause row inside SortContainer. Its five widgets edit a SortEntry in place, and every user
 * edit writes to the entry and then asks the container's callbacks to notify a change. The move
 * handle is a drag source that marks this item while the drag runs. The whole row is a drop target
 * that records enter and leave in the container's drag history and, on drop, either moves a
 * dragged item or adds dropped fields. refreshLayout pushes the entry back into the widgets,
 * guarded so that the push doesn't echo back as an edit.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.DragDataSource;
import app.utils.DragDataStore;
import app.utils.SortComposite;
import app.utils.document.FieldNode;
import t3.eldanex.mongodb.ui.querybuilder.model.SortDirection;
import t3.eldanex.mongodb.ui.querybuilder.model.SortEntry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * One sort clause in the query builder's sort container: an include check box, a move handle, the
 * field path, the direction and a remove button. The item can be dragged to another position, and
 * fields dropped on it are added as new clauses.
 */
public class PrivateKeyStoreListener extends SortComposite {

    /** The sort container that holds this item. */
    final SortContainer valueHolder;
    /**
     * The model, edited in place. refreshLayout writes the widgets from it, and the listeners read
     * the widgets back into it.
     */
    private final SortEntry entry;
    private final Button includeButton;
    private final Text fieldText;
    private final Combo directionCombo;
    /**
     * Set while refreshLayout writes the field text, so the modify listener skips writing back and
     * notifying.
     */
    private boolean updating;

    public PrivateKeyStoreListener(Composite parent, SortContainer container, SortEntry entry) {
        super(parent, SWT.NONE, container);
        this.valueHolder = container;
        this.entry = entry;
        setLayout(GridLayoutBuilder.builder().numColumns(5).equalWidth(false).margins(0, 0).spacing(5, 0).build());
        setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        includeButton = new Button(this, SWT.CHECK);
        includeButton.setToolTipText("Include this field in the sort");
        includeButton.setSelection(entry.isIncluded());
        includeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The entry changes first, then the root check box is recalculated, then listeners
                // are told, so both of the later steps see the new inclusion.
                setIncluded(includeButton.getSelection());
                valueHolder.updateRootButton();
                valueHolder.getCallbacks().notifyChanged();
            }
        });

        Label handle = new Label(this, SWT.NONE);
        handle.setImage(IconRegistry.get(IconKey.Move));
        handle.setToolTipText("Drag to change the sort order");

        fieldText = new Text(this, SWT.BORDER);
        fieldText.setMessage("field");
        fieldText.setText(entry.getFieldName());
        fieldText.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        fieldText.addModifyListener(e -> {
            if (updating) {
                return;
            }
            entry.setFieldName(fieldText.getText());
            valueHolder.getCallbacks().notifyChanged();
        });

        directionCombo = new Combo(this, SWT.READ_ONLY);
        directionCombo.setItems("ascending", "descending");
        // Index 1 means descending, and every other direction shows as 0, ascending; the listener
        // below maps back the same way.
        directionCombo.select(entry.getDirection() == SortDirection.DESCENDING ? 1 : 0);
        directionCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                entry.setDirection(directionCombo.getSelectionIndex() == 1
                        ? SortDirection.DESCENDING : SortDirection.ASCENDING);
                valueHolder.getCallbacks().notifyChanged();
            }
        });

        ToolBar toolBar = new ToolBar(this, SWT.FLAT);
        ToolItem remove = new ToolItem(toolBar, SWT.PUSH);
        remove.setImage(IconRegistry.get(IconKey.Delete));
        remove.setToolTipText("Remove this sort field");
        remove.addSelectionListener(new DisposeSelectionListener(this));

        // the handle drags the item itself
        DragSource source = new DragSource(handle, DND.DROP_MOVE);
        source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        source.addDragListener(new DragDataSource(() -> this) {
            @Override
            public void dragStart(org.eclipse.swt.dnd.DragSourceEvent event) {
                // Tracking is switched on and this item is marked as the dragged one before the
                // first repaint, so the markers appear from the start.
                valueHolder.getCallbacks().setTracking(true);
                valueHolder.setDragOver(PrivateKeyStoreListener.this);
                valueHolder.redraw();
            }

            @Override
            public void dragFinished(org.eclipse.swt.dnd.DragSourceEvent event) {
                valueHolder.getCallbacks().setTracking(false);
                // The container may have been disposed while the drag ran, so it is touched only
                // if it still exists; tracking is turned off either way.
                if (!valueHolder.isDisposed()) {
                    valueHolder.setDragOver(null);
                    valueHolder.redraw();
                }
            }
        });

        DropTarget target = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent e) {
                // Entering marks this item as both the current and the pending drop target and
                // pushes it onto the drag history.
                valueHolder.setDropTarget(PrivateKeyStoreListener.this);
                valueHolder.setPendingDropTarget(PrivateKeyStoreListener.this);
                valueHolder.addDragHistory(PrivateKeyStoreListener.this);
                valueHolder.redraw();
            }

            @Override
            public void dragLeave(DropTargetEvent e) {
                // A leave is acted on only when popDragHistory returns true for this item;
                // otherwise the markers stay as they are.
                if (!valueHolder.popDragHistory(PrivateKeyStoreListener.this)) {
                    return;
                }
                valueHolder.setDropTarget(null);
                // The current target is cleared, but this item stays the pending target after the
                // pointer leaves it.
                valueHolder.setPendingDropTarget(PrivateKeyStoreListener.this);
                valueHolder.redraw();
            }

            @Override
            public void drop(DropTargetEvent e) {
                // Only string data is looked up in DragDataStore; anything else leaves data null
                // and just clears the state below.
                Object data = e.data instanceof String s ? DragDataStore.deserialize(s) : null;
                if (data instanceof PrivateKeyStoreListener item) {
                    // The drop target is set to this item just before moveItem, which is given
                    // only the moved item.
                    valueHolder.setDropTarget(PrivateKeyStoreListener.this);
                    valueHolder.moveItem(item);
                } else if (data instanceof List<?> list) {
                    // Elements of a dropped list that aren't FieldNodes are skipped; each field
                    // path becomes its own clause.
                    for (Object o : list) {
                        if (o instanceof FieldNode node) {
                            valueHolder.addSortItem(node.getPath(), true, false, true);
                        }
                    }
                }
                // This cleanup runs whatever was dropped, so no marker or history entry survives
                // the drop.
                valueHolder.setDropTarget(null);
                valueHolder.clearDragHistory();
                valueHolder.redraw();
            }
        });
    }

    public SortEntry getEntry() {
        return entry;
    }

    /**
     * Finishes an item rebuilt from a saved state: shows its entry and takes the container's colours.
     */
    void initialize() {
        // The background is taken from the container before refreshLayout fills the widgets from
        // the entry and lays them out.
        setBackground(valueHolder.getBackground());
        refreshLayout();
    }

    /**
     * Puts the caret into the field name, with the name selected.
     */
    void startEditing() {
        fieldText.setFocus();
        fieldText.selectAll();
    }

    @Override
    public void refreshLayout() {
        updating = true;
        try {
            // The text is replaced only when it differs, so an unchanged name keeps its caret and
            // selection.
            if (!fieldText.getText().equals(entry.getFieldName())) {
                fieldText.setText(entry.getFieldName());
            }
        } finally {
            updating = false;
        }
        includeButton.setSelection(entry.isIncluded());
        directionCombo.select(entry.getDirection() == SortDirection.DESCENDING ? 1 : 0);
        // An excluded clause keeps its check box usable but disables editing of the name and
        // direction.
        fieldText.setEnabled(entry.isIncluded());
        directionCombo.setEnabled(entry.isIncluded());
        layout(true, true);
    }

    @Override
    public void setIncluded(boolean included) {
        entry.setIncluded(included);
        // The entry is updated even after disposal; only the widgets are skipped then.
        if (!isDisposed()) {
            includeButton.setSelection(included);
            fieldText.setEnabled(included);
            directionCombo.setEnabled(included);
        }
    }

    @Override
    public boolean isIncluded() {
        return entry.isIncluded();
    }

    @Override
    public boolean isEmpty() {
        // A name made only of whitespace also counts as empty.
        return entry.getFieldName().isBlank();
    }

    @Override
    public String toJson() {
        // Writes the name as formatted by QueryFormat.quote, then a colon and a space, then the
        // direction's getValue. For example, field age with a direction whose value is -1 ends in
        // ": -1".
        return QueryFormat.quote(entry.getFieldName()) + ": " + entry.getDirection().getValue();
    }
}
