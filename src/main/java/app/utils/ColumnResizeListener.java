/*
 * Walks tree items depth first, testing each item before its children, and returns the first whose
 * data equals the object; disposed items and their subtrees are skipped.
 */
package app.utils;

import java.util.Objects;

import org.eclipse.swt.widgets.TreeItem;

/**
 * Finds the tree item that shows a given model object, searching expanded and collapsed levels depth first.
 */
public final class ColumnResizeListener
{
	private ColumnResizeListener()
	{
	}

	/**
	 * The first item (in display order, parents before children) whose data equals the object, or null.
	 */
	public static TreeItem findItem(TreeItem[] items, Object data)
	{
		if (items == null || data == null)
			return null;
		for (TreeItem item : items)
		{
			// Reading a disposed SWT item would throw, so it and its children are passed over.
			if (item.isDisposed())
				continue;
			if (Objects.equals(item.getData(), data))
				return item;
			TreeItem found = findItem(item.getItems(), data);
			if (found != null)
				return found;
		}
		return null;
	}
}
