/*
 * Wraps another column label provider, passing its font, image and text through unchanged. After
 * each cell update it resizes the host's column to fit the content. Tooltips come from the base
 * class rather than the delegate.
 */
package t3.eldanex.gui.editors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

class ResizingLabelProvider extends ColumnLabelProvider
{
	final ColumnLabelProvider delegate;
	final KeyBindings host;

	ResizingLabelProvider(KeyBindings host, ColumnLabelProvider delegate)
	{
		super();
		this.host = host;
		this.delegate = delegate;
	}

	@Override
	public Font getFont(Object element)
	{
		return delegate.getFont(element);
	}

	@Override
	public Image getImage(Object element)
	{
		return delegate.getImage(element);
	}

	@Override
	public String getText(Object element)
	{
		return delegate.getText(element);
	}

	@Override
	public String getToolTipText(Object element)
	{
		return super.getToolTipText(element);
	}

	@Override
	public void update(ViewerCell cell)
	{
		super.update(cell);
		// pack measures the content width, which then becomes the minimum width of weight data
		// with weight 100. The column therefore fits its content and can still grow and be
		// resized.
		host.column.pack();
		int width = host.column.getWidth();
		host.columnLayout.setColumnData(host.column, new ColumnWeightData(100, width, true));
		// The host and all its descendants are laid out again so the new column data takes effect;
		// this happens once per updated cell.
		host.layout(true, true);
	}
}
