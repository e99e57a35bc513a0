/*
 * Registers the filter given at construction with the shared AppSettings instance, then applies
 * all filters, so the new filter takes effect at once.
 */
package t3.eldanex.gui.taskmonitor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.AppSettings;

class ApplyFilterListener extends SelectionAdapter {
	private t3.utils.settings.filters.Filter filter;
	ApplyFilterListener(t3.utils.settings.filters.Filter filter) { this.filter = filter; }
	@Override
	public void widgetSelected(SelectionEvent e) {
		AppSettings.getInstance().addFilter(filter);
		AppSettings.getInstance().applyFilters();
	}
}
