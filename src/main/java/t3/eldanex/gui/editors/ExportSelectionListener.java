package t3.eldanex.gui.editors;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.sqlexport.ConstraintHolder;

class ExportSelectionListener extends SelectionAdapter
{
	final EditorContext controller;
	final TableEditorPage dialog;

	ExportSelectionListener(TableEditorPage dialog, EditorContext controller)
	{
		this.dialog = dialog;
		this.controller = controller;
	}

	/**
	 * Called when the export button is pressed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// show the export batch dialog
		ExportBatchDialog dialogU = new ExportBatchDialog(dialog.getShell(), dialog.context.config.getTarget(), dialog.context.config.getOptions());

		// The selection is read only after open returns.
		dialogU.open();

		// when something was selected, set the target on each column mapping
		if (!dialogU.getSelection().isEmpty()) {
			// Every holder gets the same config target, so each must have a table mapping. Columns
			// are refreshed whether or not anything was selected.
			for (ConstraintHolder map : (List<ConstraintHolder>) dialog.context.config.getColumnMappings())
				map.getTableMapping().setTarget(dialog.context.config.getTarget());
		}

		// refresh the table columns
		dialog.context.refreshColumns();
	}
}
