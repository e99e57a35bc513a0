/*
 * Plugs a text cell editor into a table column of text index weights. getValue turns the field's
 * weight into text for the editor, and setValue parses the edited text back, writes it to the
 * FieldNode, updates that row and notifies the callback.
 */
package t3.eldanex.gui.index.editing;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Table;

import app.utils.document.FieldNode;

/**
 * Edits the weight of a text index field in place: a whole number from 1 to 99999; anything else keeps the
 * old weight. A changed weight is passed on to the callback.
 */
public class WeightEditingSupport extends EditingSupport {

    private final CellEditor editor;
    private final Consumer<Object> onChange;

    public WeightEditingSupport(ColumnViewer viewer, Consumer<Object> onChange) {
        super(viewer);
        // The viewer must be a TableViewer, or this cast throws.
        this.editor = new TextCellEditor((Table) ((TableViewer) viewer).getControl());
        this.onChange = onChange;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof FieldNode;
    }

    @Override
    protected Object getValue(Object element) {
        Object value = ((FieldNode) element).getValue();
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    protected void setValue(Object element, Object value) {
        int weight;
        try {
            weight = Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return;
        }
        FieldNode field = (FieldNode) element;
        // Compared as an Integer, so an equal number stored as another type still counts as a
        // change. For example, " 7 " becomes 7 and is taken unless the weight was already 7.
        if (weight < 1 || weight >= 100000 || Integer.valueOf(weight).equals(field.getValue())) {
            return;
        }
        field.setValue(weight);
        getViewer().update(element, null);
        onChange.accept(element);
    }
}
