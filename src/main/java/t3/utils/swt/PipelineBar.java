/*
 * A CTabFolder subclass that adds pages by title and control and can tag a page with an id in the
 * item's data or give it a tooltip. It also selects a page by the control it shows. Every add goes
 * through addTab(title, control), which selects the first page added.
 */
package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Tab folder whose pages are added by title and found again by their control (or an id kept as the item's data).
 */
public class PipelineBar extends CTabFolder
{
	public PipelineBar(Composite parent, boolean border)
	{
		// Tabs sit on top; the border flag only adds SWT.BORDER.
		super(parent, SWT.TOP | (border ? SWT.BORDER : SWT.NONE));
		// false gives the rounded tab style instead of the simple one; the tab height is then
		// fixed at 24.
		setSimple(false);
		setTabHeight(24);
	}

	/**
	 * Adds a page at the end; the first page added becomes the selection.
	 */
	public CTabItem addTab(String title, Control control)
	{
		CTabItem item = new CTabItem(this, SWT.NONE);
		item.setText(title);
		item.setControl(control);
		// An index below zero means nothing is selected yet, so only the first page added gets
		// selected; later adds leave the selection alone.
		if (getSelectionIndex() < 0)
			setSelection(item);
		return item;
	}

	/**
	 * Adds a page and tags it with an id that saved state can refer to.
	 */
	public CTabItem addTab(String title, Control control, String id)
	{
		CTabItem item = addTab(title, control);
		item.setData(id);
		return item;
	}

	public CTabItem addTabWithTooltip(String title, String tooltip, Control control)
	{
		CTabItem item = addTab(title, control);
		item.setToolTipText(tooltip);
		return item;
	}

	/**
	 * Selects the page that shows the given control; does nothing when no page shows it.
	 */
	public void selectTab(Control control)
	{
		for (CTabItem item : getItems())
		{
			// Matched by identity, so the caller must pass the same control instance that was
			// given to addTab.
			if (item.getControl() == control)
			{
				setSelection(item);
				return;
			}
		}
	}

	/**
	 * Empty override, so no subclass check runs when this class is constructed.
	 */
	@Override
	protected void checkSubclass()
	{
		// subclassing CTabFolder is allowed
	}
}
