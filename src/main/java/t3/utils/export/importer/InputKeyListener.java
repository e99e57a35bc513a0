/*
 * Edits a row's insertion mode through a read-only combo whose item positions match the
 * InsertionMode ordinals, and routes every change through applyInsertionMode.
 */
package t3.utils.export.importer;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;

import t3.utils.export.InsertionMode;

/**
 * Edits the insertion mode column of the JSON import table with a drop-down of the modes' long
 * descriptions; also applies a mode chosen from the table's context menu.
 */
class InputKeyListener extends EditingSupport {

    /**
     * Built in values() order, so item i describes the mode with ordinal i; getValue and setValue
     * rely on that.
     */
    private static final String[] MODES = Arrays.stream(InsertionMode.values())
            .map(InsertionMode::toLongDescription).toArray(String[]::new);

    final JsonImportTable owner;
    private final ComboBoxCellEditor editor;

    InputKeyListener(JsonImportTable owner) {
        super(owner.viewer);
        this.owner = owner;
        this.editor = new ComboBoxCellEditor(owner.table, MODES, SWT.READ_ONLY);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof JsonImportEntry;
    }

    @Override
    protected Object getValue(Object element) {
        return ((JsonImportEntry) element).getInsertionMode().ordinal();
    }

    @Override
    protected void setValue(Object element, Object value) {
        int index = (Integer) value;
        // Indices outside the list, such as -1 when the combo has no selection, are ignored and
        // the mode stays as it was.
        if (index >= 0 && index < MODES.length) {
            applyInsertionMode(element, InsertionMode.values()[index]);
        }
    }

    /** Sets the mode of the entry, updates its row and marks the tab changed. */
    void applyInsertionMode(Object element, InsertionMode mode) {
        JsonImportEntry entry = (JsonImportEntry) element;
        // Choosing the current mode again changes nothing, so the row is not redrawn and the tab
        // is not marked as changed.
        if (entry.getInsertionMode() == mode) {
            return;
        }
        entry.setInsertionMode(mode);
        owner.viewer.update(entry, null);
        owner.editAction.run();
    }
}
