/*
 * Adapts a Runnable to a SelectionListener: widgetSelected runs it, while widgetDefaultSelected
 * keeps SelectionAdapter's empty body, so a default selection does nothing.
 */
package app.utils.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs a context menu entry's action on every widgetSelected event.
 */
class RunnableSelectionAdapter extends SelectionAdapter {
	final TextWithContextMenu owner;
	final Runnable action;

	RunnableSelectionAdapter(TextWithContextMenu owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		action.run();
	}
}
