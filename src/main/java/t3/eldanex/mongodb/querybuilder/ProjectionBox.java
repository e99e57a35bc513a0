/*
 * Projection editor. It keeps RowEditor rows in a list whose order matches their place above the
 * drop area, and renders the selected, named rows as a projection document. Rows come from dropped
 * FieldNode lists, a double-click, a saved list of maps or a projection Document. User-driven
 * changes go through refreshState, which lays out, updates the section's root check box and tells
 * the callbacks; the loading methods clear, rebuild and update the check box without notifying.
 * While tracking is on, a blue line marks where a dragged row would land.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.ColumnType;
import app.utils.DragDataStore;
import app.utils.document.FieldNode;
import t3.eldanex.mongodb.gui.querybuilder.model.ValueSelector;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The projection part of the query builder: a list of fields to show or hide, filled by dropping
 * fields from the results or by double-clicking the drop area. Rows can be reordered by dragging.
 */
class ProjectionBox extends Composite {

    private final QueryBuilderCallbacks callbacks;
    private final BooleanOption rootButton;
    /**
     * The order of this list is the order written by toJson and toMaps, and it is kept equal to
     * the widget order above dropArea.
     */
    private final List<RowEditor> rows = new ArrayList<>();
    private final Label dropArea;
    private RowEditor dropCandidate;
    private DragSource dragSource;
    private boolean trackingEnabled = true;

    ProjectionBox(Composite parent, QueryBuilderCallbacks callbacks, BooleanOption rootButton) {
        super(parent, SWT.NONE);
        this.callbacks = callbacks;
        this.rootButton = rootButton;
        setLayout(GridLayoutBuilder.builder().numColumns(1).equalWidth(false).margins(0, 0, 5, 0).spacing(0, 5).build());
        setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

        dropArea = new Label(this, SWT.BORDER | SWT.CENTER);
        dropArea.setText("Drag and drop fields here or double-click");
        dropArea.setBackground(getBackground());
        dropArea.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        dropArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // An empty name gives a row with a blank field, which toJson skips until a name is
                // typed.
                addField("").startEditing();
            }
        });
        DropTarget target = new DropTarget(dropArea, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent e) {
                Object data = e.data instanceof String s ? DragDataStore.deserialize(s) : null;
                // A null target means the drop area itself, so a dragged row dropped here goes to
                // the end.
                dropOn(null, data);
            }
        });

        // outline of the row that a dragged row would be placed above
        addPaintListener(event -> {
            if (dropCandidate == null || dropCandidate.isDisposed() || !callbacks.isTracking()) {
                return;
            }
            Rectangle r = dropCandidate.getBounds();
            // The corners go through display coordinates because the candidate's bounds are
            // relative to its own parent, which need not be this composite.
            Point p1 = toControl(dropCandidate.toDisplay(0, 0));
            Point p2 = toControl(dropCandidate.toDisplay(r.width, 0));
            event.gc.setLineWidth(2);
            event.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
            // The line is drawn 2 pixels above the candidate's top edge, across its full width.
            event.gc.drawLine(p1.x, p1.y - 2, p2.x, p2.y - 2);
        });
    }

    QueryBuilderCallbacks getCallbacks() {
        return callbacks;
    }

    /**
     * Adds a field shown in the results, above the drop area.
     */
    RowEditor addField(String name) {
        return addSelector(new ValueSelector(name));
    }

    private RowEditor addSelector(ValueSelector selector) {
        RowEditor row = new RowEditor(this, selector);
        // Moving the widget above dropArea keeps the drop area last, matching the new row's place
        // at the end of rows.
        row.moveAbove(dropArea);
        rows.add(row);
        refreshState();
        return row;
    }

    /**
     * Handles data dropped on a row (or, with a null row, on the drop area): fields are added, a
     * dragged row moves above the row it was dropped on (to the end when dropped on the area).
     */
    void dropOn(RowEditor target, Object data) {
        if (data instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof FieldNode node) {
                    addField(node.getPath());
                }
            }
        } else if (data instanceof RowEditor moved && moved != target && rows.contains(moved)) {
            rows.remove(moved);
            if (target == null) {
                rows.add(moved);
                moved.moveAbove(dropArea);
            } else {
                // The index is taken after removal. With rows A, B, C, dropping C on A gives C, A,
                // B, and dropping A on C gives B, A, C, so the moved row always lands just above
                // its target.
                rows.add(rows.indexOf(target), moved);
                moved.moveAbove(target);
            }
            refreshState();
        }
        dropCandidate = null;
        redraw();
    }

    /** Drops the row (already disposed by its remove button). */
    void removeItem(RowEditor row) {
        rows.remove(row);
        refreshState();
    }

    private void refreshState() {
        // Layout runs first, so the rows are in place before the panel resizes its scrolled area
        // and the query text is rebuilt.
        layout(true, true);
        updateInclusion();
        callbacks.updateLayout();
        callbacks.notifyChanged();
    }

    /**
     * Shows on the root check box whether all, some or none of the fields take part.
     */
    void updateInclusion() {
        ColumnType sum = null;
        for (RowEditor row : rows) {
            // Folds every row's state through ColumnType.and, starting from null. With no rows the
            // sum stays null and the check box shows FALSE.
            sum = ColumnType.and(row.selector.isSelected() ? ColumnType.TRUE : ColumnType.FALSE, sum);
        }
        if (rootButton != null && !rootButton.isDisposed()) {
            rootButton.set(sum == null ? ColumnType.FALSE : sum);
        }
    }

    /** Lets every field take part, or none. */
    void setAllSelected(boolean selected) {
        for (RowEditor row : rows) {
            row.selector.applyChoice(selected);
            // setSelection raises no selection event in SWT, so the model has already been updated
            // directly on the line above.
            row.choice.setSelection(selected);
            row.updateEnabledState();
        }
        updateInclusion();
        callbacks.notifyChanged();
    }

    void refreshDisplay() {
        layout(true, true);
        redraw();
    }

    void setDropCandidate(RowEditor row) {
        dropCandidate = row;
    }

    void setDragSource(DragSource source) {
        dragSource = source;
    }

    DragSource getDragSource() {
        return dragSource;
    }

    void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    boolean isEmpty() {
        // True exactly when toJson would give {}: no row is both selected and named.
        return rows.stream().noneMatch(r -> r.selector.isSelected() && !r.selector.getFieldName().isBlank());
    }

    /** The projection document, e.g. {@code { "name": 1, "_id": 0 }}; {} when empty. */
    String toJson() {
        StringBuilder sb = new StringBuilder();
        for (RowEditor row : rows) {
            ValueSelector s = row.selector;
            if (!s.isSelected() || s.getFieldName().isBlank()) {
                continue;
            }
            // An opening brace goes before the first field and a comma before every later one.
            // Blank and deselected rows are skipped before this step, so they never leave a stray
            // comma.
            sb.append(sb.length() == 0 ? "{ " : ", ");
            sb.append(QueryFormat.quote(s.getFieldName())).append(": ").append(s.isShown() ? 1 : 0);
        }
        return sb.length() == 0 ? "{}" : sb.append(" }").toString();
    }

    void clear() {
        // Disposes rows from a copy of the list, so a change to rows while a row is disposed can't
        // upset the loop.
        for (RowEditor row : new ArrayList<>(rows)) {
            row.dispose();
        }
        rows.clear();
        layout(true, true);
        // clear, apply and fromMaps update the check box but don't notify the callbacks.
        updateInclusion();
    }

    /** Shows the fields of a projection document (values 0 or false hide a field). */
    void apply(Map<String, Object> projection) {
        clear();
        if (projection != null) {
            projection.forEach((field, value) -> {
                ValueSelector selector = new ValueSelector(field);
                // false, and any number whose int value is 0, hide the field; everything else
                // shows it. For example, {a: 1, b: 0, c: false, d: 0.4} shows a and hides b, c and
                // d, since 0.4 truncates to 0.
                selector.setShown(!(Boolean.FALSE.equals(value) || value instanceof Number n && n.intValue() == 0));
                RowEditor row = new RowEditor(this, selector);
                row.moveAbove(dropArea);
                rows.add(row);
            });
        }
        layout(true, true);
        updateInclusion();
    }

    List<Map<String, Object>> toMaps() {
        List<Map<String, Object>> list = new ArrayList<>();
        // One map per row in list order, including deselected and blank rows, unlike toJson.
        rows.forEach(r -> list.add(r.selector.toMap()));
        return list;
    }

    void fromMaps(List<?> maps) {
        clear();
        for (Object o : maps) {
            if (o instanceof Map<?, ?> m) {
                RowEditor row = new RowEditor(this, ValueSelector.fromMap(m));
                row.moveAbove(dropArea);
                rows.add(row);
            }
        }
        layout(true, true);
        updateInclusion();
    }
}
