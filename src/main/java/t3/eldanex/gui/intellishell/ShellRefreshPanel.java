/*
 * Documents view with an extra refresh button in front of the inherited tool items. Its content
 * comes from a DocumentsViewHelper, and each export event asks the application window to refresh
 * its data.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.utils.docsview.DocsViewConfig;
import app.utils.docsview.DocumentsViewBase;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.SwtUtils;

class ShellRefreshPanel extends DocumentsViewBase {
	final AppWindow refreshHandler;
	final DocumentsViewHelper helper;


	ShellRefreshPanel(DocumentsViewHelper viewHelper, Composite parent, DocsViewConfig config,
					  t3.utils.common.ViewContext context, app.utils.connman.Connection connection, app.utils.ViewOptions viewOptions, app.utils.Feature feature, AppWindow window) {
		// The fields are assigned before the super call, so they are already set if the superclass
		// constructor calls the overridden createToolItems or createContent.
		helper = viewHelper;
		refreshHandler = window;

		super(parent, config, context, connection, viewOptions, feature);
	}
	
	/**
	 * The refresh item and its separator are added before super.createToolItems, so they come
	 * first in the toolbar.
	 */
	@Override
	protected void createToolItems() {
	    // add refresh button and separator
        refreshItem = new ToolItem(toolBar, SWT.PUSH);
        refreshItem.setImage(IconRegistry.get(IconKey.Refresh));
        refreshItem.setToolTipText("Refresh");
        refreshItem.addSelectionListener(new PanelRefreshListener(this));
        toolItems.add(SwtUtils.addSeparator(toolBar, SWT.PUSH));

        super.createToolItems();
    }

	@Override
	public void onExport(t3.utils.export.ExportEvent event) {
		refreshHandler.refreshData();
	}

	@Override
	protected void createContent(Composite parent) {
		helper.fillContent(parent);
	}
}
