/*
 * Passes the selection event's text to the owner's paste handler, and does nothing while no
 * handler is set.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PasteListener extends SelectionAdapter {
	final EditorHost owner;

	PasteListener(EditorHost owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent selectionEvent) {
		if (owner.pasteHandler != null) {
			owner.pasteHandler.accept(selectionEvent.text);
		}
	}
}
