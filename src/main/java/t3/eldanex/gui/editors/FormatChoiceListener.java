package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.veltavio.SqlFormat;

/**
 * Updates the config when the format combobox is changed.
 */
class FormatChoiceListener extends SelectionAdapter
{
	final EditorContext controller;
	final TableEditorPage dialog;

	FormatChoiceListener(TableEditorPage dialog, EditorContext controller)
	{
		this.dialog = dialog;
		this.controller = controller;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// read the format choice and store it
		final SqlFormat newChoice = (SqlFormat) dialog.formats.get(dialog.formatCombo.getSelectionIndex());
		// The format is stored first so the reload below uses it.
		dialog.context.config.setFormat(newChoice);

		// reload with the new format
		dialog.context.reload();
	}
}
