/*
 * Base label provider for the table editor's columns. Subclasses supply the text, and this class
 * greys out rows whose constraint holder is not a terminal type.
 */
package t3.eldanex.gui.editors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;

import app.utils.gui.ColorUtils;
import t3.utils.sqlexport.ConstraintHolder;

abstract class DimmingLabelProvider extends ColumnLabelProvider
{
	final TableEditorPage dialog;

	DimmingLabelProvider(TableEditorPage dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Renders the text of non-terminal elements lighter than the table's foreground.
	 */
	@Override
	public Color getForeground(Object element)
	{
		// Every element must be a ConstraintHolder: any other type throws ClassCastException, and
		// a null element throws NullPointerException.
		boolean isTerminalType = ((ConstraintHolder) element).isTerminalType();
		if (!isTerminalType) {
			// The table's foreground is read on each call and lightened by 100, so the dimmed
			// colour follows whatever foreground the table has at that moment.
			return ColorUtils.lighten(dialog.context.tableViewer.getTable().getForeground(), 100);
		}

		// Null lets the viewer use the default foreground for terminal rows.
		return null;
	}
}
