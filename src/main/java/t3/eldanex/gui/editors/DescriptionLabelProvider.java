/*
 * Column label provider that shows the description of each row's table mapping mode, and inherits
 * the dimming of non-terminal rows.
 */
package t3.eldanex.gui.editors;

import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.mongomappings.TableMapping;

class DescriptionLabelProvider extends DimmingLabelProvider
{
	final EditorContext controller;
	final TableEditorPage dialog;

	DescriptionLabelProvider(TableEditorPage dialog, EditorContext controller)
	{
		super(dialog);
		this.dialog = dialog;
		this.controller = controller;
	}

	@Override
	public String getText(Object element)
	{
		ConstraintHolder actionMap = (ConstraintHolder)element;
		// Returns null for a missing row or a row without a table mapping.
		if (actionMap == null) return null;
		TableMapping composer = actionMap.getTableMapping();
		if (composer == null) return null;
		// String.valueOf turns a null description into the text "null" instead of throwing.
		return String.valueOf(composer.getMode().getDescription());
	}
}
