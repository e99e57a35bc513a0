/*
 * Column label provider that names the SQL table a row exports, and counts any further mappings of
 * the same composer.
 */
package t3.eldanex.gui.editors;

import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.mongomappings.TableMapping;

class ExportedTableLabelProvider extends DimmingLabelProvider
{
	final EditorContext controller;
	final TableEditorPage dialog;

	ExportedTableLabelProvider(TableEditorPage dialog, EditorContext controller)
	{
		super(dialog);
		this.dialog = dialog;
		this.controller = controller;
	}

	@Override
	public String getText(Object element)
	{
		ConstraintHolder actionMap = (ConstraintHolder)element;
		if (actionMap == null) return null;
		TableMapping composer = actionMap.getTableMapping();
		// A row without a table mapping shows the literal "empty", whereas a missing row gives
		// null.
		if (composer == null) return "empty";
		// The first mapping is the named table, so only the mappings beyond it are counted as
		// extra.
		int additionalMappings = composer.getComposer().getMappings().size();

		String text = "exports table '" + composer.getTable().getName() + "'";
		// For example, 3 mappings give "exports table 'orders' (+2 more)", while 1 mapping gives
		// no suffix.
		if (additionalMappings > 1) text += " (+" + (additionalMappings-1) + " more)";
		return text;
	}
}
