/*
 * On each resize, sets the tree column's width to the tree's client-area width.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Keeps the popup tree's single column as wide as the tree's client area, so items never need a horizontal scroll.
 */
class ColumnResizeListener extends ControlAdapter
{
	final ContextSelectorPopup popup;
	final TreeColumn column;

	ColumnResizeListener(ContextSelectorPopup popup, TreeColumn column)
	{
		this.popup = popup;
		this.column = column;
	}

	@Override
	public void controlResized(ControlEvent e)
	{
		if (column.isDisposed())
			return;
		int width = column.getParent().getClientArea().width;
		// A width of zero or less is skipped, and the width is set only when it differs from the
		// current one.
		if (width > 0 && column.getWidth() != width)
			column.setWidth(width);
	}
}
