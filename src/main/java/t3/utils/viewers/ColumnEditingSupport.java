/*
 * Turns JFace cell editing into a choice among options given per element. JFace calls canEdit,
 * then getCellEditor, which records the element's options in shownOptions and builds a read-only
 * combo of their labels. It then calls getValue and later setValue, and both translate between
 * those recorded options and the combo's integer index, so they depend on getCellEditor having run
 * for the same element.
 */
package t3.utils.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.options.DropSelectionListener;

/**
 * Edits a cell by choosing one of the element's options in a drop-down. Subclasses give the
 * options, their labels, and read and write the chosen one; a listener hears when a choice was
 * set or cleared.
 */
public abstract class ColumnEditingSupport extends EditingSupport {

    private DropSelectionListener selectionListener;
    /**
     * Empty until the first editor is made, so getValue then returns -1 and setValue treats any
     * index as a clear.
     */
    private Object[] shownOptions = new Object[0];

    protected ColumnEditingSupport(ColumnViewer viewer) {
        super(viewer);
    }

    public void setSelectionListener(DropSelectionListener listener) {
        this.selectionListener = listener;
    }

    protected abstract Object[] getOptions(Object element);

    protected abstract void setSelectedOption(Object element, Object option);

    protected abstract Object getSelectedOption(Object element);

    protected abstract String getLabel(Object option);

    @Override
    protected CellEditor getCellEditor(Object element) {
        shownOptions = getOptions(element);
        String[] labels = new String[shownOptions.length];
        for (int i = 0; i < shownOptions.length; i++) {
            labels[i] = getLabel(shownOptions[i]);
        }
        return new ComboBoxCellEditor((Composite) getViewer().getControl(), labels, SWT.READ_ONLY);
    }

    @Override
    protected boolean canEdit(Object element) {
        // Asks for the options again; an element with none cannot be edited.
        return getOptions(element).length > 0;
    }

    @Override
    protected Object getValue(Object element) {
        Object selected = getSelectedOption(element);
        for (int i = 0; i < shownOptions.length; i++) {
            // For example, options [A, B, C] with B selected give 1. A selection not among them
            // gives -1, which the combo shows as no selection.
            if (shownOptions[i].equals(selected)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void setValue(Object element, Object value) {
        // A non-Integer value or an index out of range, such as -1 when nothing was picked, stores
        // nothing and reports onCleared. For example, 2 over [A, B, C] stores C and calls onSet.
        int index = value instanceof Integer i ? i : -1;
        if (index < 0 || index >= shownOptions.length) {
            if (selectionListener != null) {
                selectionListener.onCleared();
            }
            return;
        }
        setSelectedOption(element, shownOptions[index]);
        if (selectionListener != null) {
            selectionListener.onSet();
        }
    }
}
