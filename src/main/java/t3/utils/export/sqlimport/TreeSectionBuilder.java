/*
 * Toggles the preview on each double-click, taking the presence of a maximized control in the
 * tab's sourceSplitter as its current shown or hidden state.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the "Output preview" bar switches the preview between shown and hidden.
 */
class TreeSectionBuilder extends MouseAdapter {
	final SqlImportTab tab;

	TreeSectionBuilder(SqlImportTab tab) {
		this.tab = tab;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// showPreview maximizes the settings scroller, so a maximized control means it is shown.
		if (tab.sourceSplitter.getMaximizedControl() == null) {
			tab.showPreview();
		} else {
			tab.hidePreview();
		}
	}
}
