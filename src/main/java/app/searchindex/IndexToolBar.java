/*
 * Builds the refresh, add, view-details and drop items in a composite of their own on the tab, and
 * wires each item's selection to a tab method. The view and drop items start disabled. The tab
 * then calls updateButtons with the current selection and read-only flag to set which items are
 * enabled.
 */
package app.searchindex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Builds the action toolbar shown above the search-index list in
 * {@link SearchIndexTab}: refresh, add, view details, and drop actions,
 * with per-button enabled state driven by the current selection and the
 * read-only flag.
 */
final class IndexToolBar
{
	private final ToolBar toolBar;

	/**
	 * Only these three items are kept, so updateButtons can toggle them; the refresh item is not
	 * stored and stays enabled.
	 */
	private final ToolItem addButton,
						   dropButton,
						   viewButton;

	IndexToolBar(SearchIndexTab tab)
	{
		var	backgroundComposite	= new Composite(tab, SWT.NONE);

			backgroundComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
			backgroundComposite.setLayout(GridLayoutBuilder.createWithMargins().margins(8, 5).build());

			toolBar = (ToolBar)WidgetFactory2.TOOL_BAR.create(backgroundComposite);
			toolBar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
	
		ShortcutUtils.applyTooltipAndRefresh(
				createIconButton(SWT.PUSH, IconKey.Refresh, tab::refresh),
				"Refresh", ShortcutAction.INDEX_REFRESH, "");
		
		// The separator sets the refresh action apart from the index actions.
		new ToolItem(toolBar, SWT.SEPARATOR | SWT.VERTICAL);
		
		addButton	= createIconButton(SWT.PUSH, IconKey.Add, tab::createIndex);
		
		addButton.setText("Add index");
		addButton.setToolTipText("Add a new index");
		
		viewButton	= createTextButton(IconKey.ViewDetails, "View details", tab::viewSelectedIndex);
		
		viewButton.setToolTipText("View details of the selected index");

		dropButton	= createTextButton(IconKey.Delete, "Drop index", tab::dropSelectedIndex);
		ShortcutUtils.applyTooltipAndRefresh(dropButton, "Drop the selected index",
				ShortcutAction.INDEX_DROP, "");
	}
	
	/**
	 * Add needs a writable tab, view needs only a selection, and drop needs both. For example, a
	 * read-only tab with a selection gets add off, view on and drop off.
	 */
	void updateButtons(boolean hasSelection, boolean readOnly)
	{
		setItemEnabled(addButton,  !readOnly);
		setItemEnabled(viewButton, hasSelection);
		setItemEnabled(dropButton, hasSelection && !readOnly);
	}

	private ToolItem createTextButton(IconKey icon, String label, Runnable handler)
	{
		var	item	= createIconButton(SWT.PUSH | 0x80000, icon, handler);

			item.	setText(label);
			// Text buttons start disabled because nothing is selected yet; the first updateButtons
			// call corrects them.
			item.	setEnabled(false);

		return item;
	}

	private ToolItem createIconButton(int style, IconKey icon, Runnable handler)
	{
		var	item	= new ToolItem(toolBar, style);

			item.	setImage(IconRegistry.get(icon));

			// The listener ignores the event and just runs the tab callback.
			item.	addListener(SWT.Selection, _ -> handler.run());
		
		return item;
	}
	
	private static void setItemEnabled(ToolItem item, boolean enabled)
	{
		// The disposal check lets late calls after the tab closes pass harmlessly.
		if (!SwtUtils.isDisposed(item))
			item.setEnabled(enabled);
	}
}
