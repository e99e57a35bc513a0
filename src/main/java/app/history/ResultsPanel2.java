/*
 * Content provider that turns a Collection input into an array of its elements. Any other input,
 * null included, yields an empty array, so the table shows no rows.
 */
package app.history;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Supplies the history table with the tab's recorded entries, in the order the list holds them.
 */
class ResultsPanel2 implements IStructuredContentProvider
{
	final CollectionHistoryTab tab;

	ResultsPanel2(CollectionHistoryTab tab)
	{
		this.tab = tab;
	}

	@Override
	public Object[] getElements(Object input)
	{
		if (input instanceof Collection<?> entries)
			return entries.toArray();
		return new Object[0];
	}
}
