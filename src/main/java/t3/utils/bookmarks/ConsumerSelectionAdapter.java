/*
 * Turns any SWT widget selection into a call to the stored consumer with a null argument, ignoring
 * the event's details.
 */
package t3.utils.bookmarks;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConsumerSelectionAdapter extends SelectionAdapter {
	final QueryTabToolbar bookmarkPanel;
	final Consumer onSelect;

	ConsumerSelectionAdapter(QueryTabToolbar bookmarkPanel, Consumer onSelect) {
		this.bookmarkPanel = bookmarkPanel;
		this.onSelect = onSelect;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		onSelect.accept(null);
	}
}
