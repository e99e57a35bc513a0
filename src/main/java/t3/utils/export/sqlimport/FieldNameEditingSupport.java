/*
 * Cell editing for the field-name column, with one shared text editor. Only FieldRow elements can
 * be edited. The setter checks the name before writing it into the row, then updates the viewer,
 * refreshes the field list and marks the tab changed.
 */
package t3.utils.export.sqlimport;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Renames the field a column of the SQL import is written as.
 */
class FieldNameEditingSupport extends EditingSupport {

    final SqlImportTab tab;
    private final TextCellEditor editor;

    FieldNameEditingSupport(SqlImportTab tab, ColumnViewer viewer) {
        super(viewer);
        this.tab = tab;
        // One editor, created on the viewer's control, serves every row.
        this.editor = new TextCellEditor((Composite) viewer.getControl());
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
        return ((FieldRow) element).fieldName;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // Null becomes empty and whitespace is trimmed; for example, " a.b " becomes "a.b", which
        // passes the checks below.
        String name = value == null ? "" : value.toString().trim();
        FieldRow row = (FieldRow) element;
        // An unchanged name returns early, so closing the editor without an edit doesn't mark the
        // tab changed.
        if (name.equals(row.fieldName)) {
            return;
        }
        // Rejects an empty name, a leading $, a leading or trailing dot and empty path parts such
        // as "a..b"; the row keeps its old name.
        if (name.isEmpty() || name.startsWith("$") || name.startsWith(".") || name.endsWith(".") || name.contains("..")) {
            MessageDialogs.showErrorMessage(tab.getShell(), "Invalid Field Name",
                    "'" + name + "' can't be used as a field name.");
            return;
        }
        row.fieldName = name;
        getViewer().update(element, null);
        tab.refreshFieldList();
        tab.markDirty();
    }
}
