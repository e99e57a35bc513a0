/*
 * Base composite for the sort widgets, holding the shared sort container; its defaults describe an
 * empty drop area, and subclasses that hold a clause override them.
 */
package app.utils;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.mongodb.querybuilder.SortContainer;

/**
 * Base of the query builder's sort widgets: a composite that belongs to the sort container it adds fields to.
 */
public class SortComposite extends Composite
{
	/**
	 * Shared with subclasses so they add fields to the same container.
	 */
	protected final SortContainer sortContainer;

	public SortComposite(Composite parent, int style, SortContainer sortContainer)
	{
		super(parent, style);
		this.sortContainer = sortContainer;
	}

	/**
	 * Lays the item out again after its content changed; the plain drop area has nothing to lay out.
	 */
	public void refreshLayout()
	{
		// Flushes the cached sizes of all descendants before laying them out again.
		layout(true, true);
	}

	/**
	 * Includes or excludes the item's clause; the plain drop area holds no clause.
	 */
	public void setIncluded(boolean included)
	{
	}

	/**
	 * True when the item holds no sort clause (always so for the plain drop area).
	 */
	public boolean isEmpty()
	{
		// The defaults report no clause, not included and empty JSON, so a caller that joins
		// toJson results must skip the empty parts.
		return true;
	}

	public boolean isIncluded()
	{
		return false;
	}

	/**
	 * The item's part of the sort document, e.g. {@code "age": -1}; empty for the drop area.
	 */
	public String toJson()
	{
		return "";
	}
}
