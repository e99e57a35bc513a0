/*
 * Lets the user change a row's target type through a read-only combo whose entries are TYPES in
 * order, so a combo index and a TYPES index always mean the same type. An edit writes
 * FieldRow.mongoType, redraws that row, then asks the tab to refresh its field list and mark
 * itself dirty.
 */
package t3.utils.export.sqlimport;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldType;

/**
 * Chooses the MongoDB type a column of the SQL import is converted to.
 */
class MongoTypeEditingSupport extends EditingSupport {

    /**
     * Order matters because the combo items are built from this array and getValue and setValue
     * translate by position. Reordering or inserting an entry changes which type a saved index
     * stands for.
     */
    static final FieldType[] TYPES = {FieldType.STRING, FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.NUMBER,
            FieldType.NUMBER_DECIMAL, FieldType.BOOLEAN, FieldType.DATE, FieldType.OBJECT_ID, FieldType.BINARY,
            FieldType.OBJECT, FieldType.NULL};

    final SqlImportTab tab;
    private final ComboBoxCellEditor editor;

    MongoTypeEditingSupport(SqlImportTab tab, ColumnViewer viewer) {
        super(viewer);
        this.tab = tab;
        // One combo editor is created per column and shared by every row, since getCellEditor
        // returns it for any element.
        this.editor = new ComboBoxCellEditor((Composite) viewer.getControl(),
                Arrays.stream(TYPES).map(FieldType::toString).toArray(String[]::new), SWT.READ_ONLY);
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof FieldRow;
    }

    @Override
    protected Object getValue(Object element) {
        // A type that is not in TYPES, or null, gives indexOf -1. That is raised to 0, so the
        // combo opens on STRING.
        return Math.max(0, Arrays.asList(TYPES).indexOf(((FieldRow) element).mongoType));
    }

    @Override
    protected void setValue(Object element, Object value) {
        int index = (Integer) value;
        // An out-of-range index such as -1, or the type already set, leaves the row alone, so the
        // tab is not marked dirty for a no-op. For example, index 2 on a STRING row sets
        // NUMBER_LONG.
        if (index < 0 || index >= TYPES.length || ((FieldRow) element).mongoType == TYPES[index]) {
            return;
        }
        ((FieldRow) element).mongoType = TYPES[index];
        getViewer().update(element, null);
        tab.refreshFieldList();
        tab.markDirty();
    }
}
