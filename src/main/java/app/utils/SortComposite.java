package app.utils;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.mongodb.querybuilder.SortContainer;

/**
 * Base of the query builder's sort widgets: a composite that belongs to the sort container it adds fields to.
 */
public class SortComposite extends Composite
{
	protected final SortContainer sortContainer;

	public SortComposite(Composite parent, int style, SortContainer sortContainer)
	{
		super(parent, style);
		this.sortContainer = sortContainer;
	}
}
