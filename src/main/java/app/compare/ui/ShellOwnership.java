/*
 * Label provider that shows a plain rightwards arrow for every element, whatever the element is.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.StyledString;

/**
 * The "With" column of the comparison table: the arrow from a row's source collection to its target.
 */
class ShellOwnership extends t3.utils.swt.StyledLabelProvider
{
	final ComparisonTabView tab;

	ShellOwnership(ComparisonTabView tab)
	{
		this.tab = tab;
	}

	public StyledString getStyledText(Object element)
	{
		return new StyledString("\u2192");
	}
}
