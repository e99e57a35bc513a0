/*
 * Declares per-element callbacks for editing a viewer column. Each one receives the row's element,
 * so a single implementation serves every row.
 */
package t3.utils.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * How the cells of a viewer column are edited: whether a cell can be edited, its editor, and how
 * its value is read and stored.
 */
public interface CellEditorSupport {

    boolean canEdit(Object element);

    CellEditor createCellEditor(Object element, Composite parent);

    Object getValue(Object element);

    void setValue(Object element, Object value);
}
