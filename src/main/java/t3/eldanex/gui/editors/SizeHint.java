/*
 * A label provider that shows each element's toString, or empty text for null, beside the same
 * image on every row; the image comes from the creator.
 */
package t3.eldanex.gui.editors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the database selection dialog's list: the database name with the database icon.
 */
class SizeHint extends ColumnLabelProvider
{
	final DatabaseSelectionDialog dialog;
	final Image image;

	SizeHint(DatabaseSelectionDialog dialog, Image image)
	{
		this.dialog = dialog;
		this.image = image;
	}

	@Override
	public String getText(Object element)
	{
		return element == null ? "" : element.toString();
	}

	@Override
	public Image getImage(Object element)
	{
		return image;
	}
}
