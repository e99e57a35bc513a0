/*
 * Maps each message-box kind to the matching MessageDialog constant so callers do not pass raw
 * ints.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The look of a message box, as the JFace dialog kind it maps to.
 */
public enum DialogKind {
	NONE(MessageDialog.NONE),
	ERROR(MessageDialog.ERROR),
	INFORMATION(MessageDialog.INFORMATION),
	QUESTION(MessageDialog.QUESTION),
	WARNING(MessageDialog.WARNING),
	CONFIRM(MessageDialog.CONFIRM);

	private final int kind;

	DialogKind(int kind) {
		this.kind = kind;
	}

	/**
	 * Returns the MessageDialog constant given to this constant's constructor.
	 */
	public int toJFaceKind() {
		return kind;
	}
}
