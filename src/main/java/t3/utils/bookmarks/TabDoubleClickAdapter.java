package t3.utils.bookmarks;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Mouse listener that forwards double clicks to the owning
 * `QueryHistoryTab`.
 */
class TabDoubleClickAdapter extends MouseAdapter {
	final QueryHistoryTab owner;

	TabDoubleClickAdapter(QueryHistoryTab owner) {
		this.owner = owner;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// Every double click expands the preview; the event's button and position are ignored.
		owner.expandPreview();
	}
}
