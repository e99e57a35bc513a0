/*
 * Lets the target collection cell of a JSON import table be edited, checking the new name before
 * it is stored.
 */
package t3.utils.export.importer;

import java.util.List;

import app.utils.NamingRules;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.ColumnResizeListener;

/**
 * Edits the target collection of a JSON import row; an invalid collection name is refused with its errors.
 */
class DraftState extends ColumnResizeListener
{
	final JsonImportTable owner;

	DraftState(JsonImportTable owner)
	{
		super(owner.viewer);
		this.owner = owner;
	}

	@Override
	protected Object getValue(Object element)
	{
		return ((JsonImportEntry) element).getCollection();
	}

	@Override
	protected void setValue(Object element, Object value)
	{
		String collectionName = (String) value;
		final List<String> errors = NamingRules.validateCollectionName(collectionName);
		// On any error, the messages are shown one per line and the entry keeps its old
		// collection.
		if (!errors.isEmpty())
		{
			MessageDialogs.showErrorMessage(owner.getShell(), "Invalid Collection Name", String.join("\n", errors));
		}
		else
		{
			((JsonImportEntry) element).setCollection(collectionName);
			// After a valid name, the row is redrawn so the table shows it, and the owner's edit
			// action runs.
			owner.viewer.update(element, null);
			owner.editAction.run();
		}
	}
}
