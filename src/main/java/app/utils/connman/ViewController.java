/*
 * Only the text update differs from a plain Label: after setting the text it asks the parent to be
 * laid out again, unless the parent is already disposed.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A wrapping note label of the connection dialog's proxy settings; when its text changes it lays the dialog out
 * again, since the wrapped text may need more or fewer lines.
 */
class ViewController extends Label
{
	final ConnectionDialog dialog;

	ViewController(ConnectionDialog dialog, Composite parent, int style)
	{
		super(parent, style);
		this.dialog = dialog;
	}

	@Override
	public void setText(String text)
	{
		super.setText(text);
		if (!getParent().isDisposed())
			getParent().requestLayout();
	}

	/**
	 * An empty checkSubclass stops SWT from rejecting this subclass of Label at construction.
	 */
	@Override
	protected void checkSubclass()
	{
		// a plain label with a different text update
	}
}
