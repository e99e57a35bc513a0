/*
 * Enables the tool item only while the text index panel reports a selected item, checked again on
 * every selection event; a null or disposed item is left alone.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.SwtUtils;

class ToolItemEnabler extends SelectionAdapter {
	final ToolItem item;
	final TextIndexOptions documentsPanel;

	ToolItemEnabler(TextIndexOptions documentsPanel, ToolItem item) {
		this.documentsPanel=documentsPanel;
		this.item=item;
	}

	@Override public void widgetSelected(SelectionEvent e) {
		if (!SwtUtils.isNullOrDisposed(item)) {			
			item.setEnabled(null!=documentsPanel.getSelectedItem());
		}
	}
}
