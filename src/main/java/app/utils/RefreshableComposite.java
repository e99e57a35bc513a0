/*
 * A plain SWT composite that adds a guarded full relayout of its children.
 */
package app.utils;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite that relayouts itself when a descendant asks its ancestors to refresh (see
 * {@link ParentRefreshable#refreshAncestors()}).
 */
public class RefreshableComposite extends Composite
{
	public RefreshableComposite(Composite parent, int style)
	{
		super(parent, style);
	}

	/**
	 * Recomputes the sizes of all children and lays them out again.
	 */
	public void refreshLayout()
	{
		// SWT throws when a disposed widget is laid out, so a late refresh after disposal is
		// ignored.
		if (isDisposed())
			return;
		// changed=true drops cached sizes, and all=true repeats that for every descendant.
		layout(true, true);
	}
}
