/*
 * Routes JFace cell editing through four abstract hooks. getOptions fills a read-only combo for
 * each row, getLabel names each option, getOptionValue gives the value the editor starts on, and
 * setOptionValue stores the chosen one. canEdit is left to subclasses.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits a cell by picking one of a list of options from a read-only combo: the subclass gives the
 * options of a row, how each is labelled, and reads and writes the row's value.
 */
public abstract class EditingSupportBase extends EditingSupport {

    protected EditingSupportBase(ColumnViewer viewer) {
        super(viewer);
    }

    /** The values the row may take. */
    protected abstract Object[] getOptions(Object element);

    protected abstract Object getOptionValue(Object element);

    protected abstract void setOptionValue(Object element, Object value);

    /** The text shown for an option. */
    protected abstract String getLabel(Object option);

    /**
     * Created on the first edit and shared by all rows.
     */
    private ComboBoxViewerCellEditor editor;

    @Override
    protected CellEditor getCellEditor(Object element) {
        if (editor == null) {
            editor = new ComboBoxViewerCellEditor((Composite) getViewer().getControl(),
                    SWT.READ_ONLY);
            editor.setContentProvider(ArrayContentProvider.getInstance());
            editor.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(Object option) {
                    return EditingSupportBase.this.getLabel(option);
                }
            });
        }
        // The input is reset on every edit, because rows may offer different options.
        editor.setInput(getOptions(element));
        return editor;
    }

    @Override
    protected Object getValue(Object element) {
        return getOptionValue(element);
    }

    @Override
    protected void setValue(Object element, Object value) {
        // A null value, as from a combo with no selection, is ignored, so the row keeps its value.
        if (value != null) {
            setOptionValue(element, value);
        }
    }
}
