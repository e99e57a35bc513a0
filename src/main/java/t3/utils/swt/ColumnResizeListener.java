/*
 * Gives a column one TextCellEditor on the viewer's control, reused for every row, and marks every
 * element editable; getValue and setValue stay abstract for subclasses.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Editing support for a table column whose cells are edited as plain text; subclasses read and store the value.
 */
public abstract class ColumnResizeListener extends EditingSupport
{
	private final CellEditor editor;

	protected ColumnResizeListener(ColumnViewer viewer)
	{
		super(viewer);
		// The cast needs a viewer whose control is a Composite, as Table and Tree are.
		this.editor = new TextCellEditor((Composite) viewer.getControl());
	}

	@Override
	protected CellEditor getCellEditor(Object element)
	{
		return editor;
	}

	@Override
	protected boolean canEdit(Object element)
	{
		return true;
	}
}
