/*
 * Builds one projection row as a five-column composite and keeps its ValueSelector in step with
 * the widgets. The check box, field text and include/exclude combo write into the selector, and
 * edits to the text or the combo tell the owning box's callbacks that the query changed. The move
 * handle starts a text drag, and the row itself is a drop target: on entry it marks itself as the
 * box's drop candidate and asks for a redraw, and on drop it hands the data to the box.
 * ApplySelectionListener handles the check box and RemoveItemListener the remove button.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.DragDataStore;
import t3.eldanex.mongodb.gui.querybuilder.model.ValueSelector;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * One field of the query builder's projection: a check box choosing whether it takes part, a move
 * handle, the field path, whether the field is shown or hidden, and a remove button.
 */
class RowEditor extends Composite implements DragSource {

    /** The projection box holding the row (as the drag code knows it). */
    final ProjectionBox parentView;
    /** The same box, as the remove button knows it. */
    final ProjectionBox container;
    final ValueSelector selector;
    /** Whether the field takes part in the projection. */
    final Button choice;
    private final Text fieldText;
    private final Combo modeCombo;

    RowEditor(ProjectionBox box, ValueSelector selector) {
        super(box, SWT.NONE);
        this.parentView = box;
        this.container = box;
        this.selector = selector;
        // Five columns, one per child created below: check box, handle, field text, mode combo and
        // toolbar.
        setLayout(GridLayoutBuilder.builder().numColumns(5).equalWidth(false).margins(0, 0).spacing(5, 0).build());
        setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

        choice = new Button(this, SWT.CHECK);
        choice.setToolTipText("Use this field in the projection");
        choice.setSelection(selector.isSelected());
        choice.addSelectionListener(new ApplySelectionListener(this, selector));

        Label handle = new Label(this, SWT.NONE);
        handle.setImage(IconRegistry.get(IconKey.Move));
        handle.setToolTipText("Drag to move this field");
        org.eclipse.swt.dnd.DragSource source = new org.eclipse.swt.dnd.DragSource(handle, DND.DROP_MOVE);
        source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        // The supplier always yields this row.
        source.addDragListener(new ItemDragSource(this, () -> this));

        fieldText = new Text(this, SWT.BORDER);
        fieldText.setMessage("field");
        // The text is set before the modify listener is added, so filling in the saved name
        // doesn't report a change.
        fieldText.setText(selector.getFieldName());
        fieldText.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        fieldText.addModifyListener(e -> {
            selector.setFieldName(fieldText.getText());
            parentView.getCallbacks().notifyChanged();
        });

        modeCombo = new Combo(this, SWT.READ_ONLY);
        modeCombo.setItems("include", "exclude");
        // Index 0 is include, so shown fields select it; the listener below maps index 0 back to
        // shown and 1 to hidden.
        modeCombo.select(selector.isShown() ? 0 : 1);
        modeCombo.addListener(SWT.Selection, e -> {
            selector.setShown(modeCombo.getSelectionIndex() == 0);
            parentView.getCallbacks().notifyChanged();
        });

        ToolBar toolBar = new ToolBar(this, SWT.FLAT);
        ToolItem remove = new ToolItem(toolBar, SWT.PUSH);
        remove.setImage(IconRegistry.get(IconKey.Delete));
        remove.setToolTipText("Remove this field from the projection");
        remove.addSelectionListener(new RemoveItemListener(this));

        DropTarget target = new DropTarget(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent e) {
                parentView.setDropCandidate(RowEditor.this);
                parentView.redraw();
            }

            @Override
            public void drop(DropTargetEvent e) {
                // Only string transfer data is decoded; anything else reaches dropOn as null.
                Object data = e.data instanceof String s ? DragDataStore.deserialize(s) : null;
                parentView.dropOn(RowEditor.this, data);
            }
        });
        setBackground(box.getBackground());
        // Runs last because it reads the check box and enables or disables the text and combo,
        // which must exist by then.
        updateEnabledState();
    }

    /** Greys the inputs of a field that doesn't take part. */
    void updateEnabledState() {
        // Only the field text and mode combo follow the check box; the check box, handle and
        // remove button stay usable.
        boolean enabled = choice.getSelection();
        fieldText.setEnabled(enabled);
        modeCombo.setEnabled(enabled);
    }

    void startEditing() {
        // Selecting all the text lets typing replace the current field name at once.
        fieldText.setFocus();
        fieldText.selectAll();
    }

    @Override
    public Control getControl() {
        return this;
    }
}
