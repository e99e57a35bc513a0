/*
 * Hands out one shared object that reads the system clipboard's text through Clipboard2.
 */
package t3.utils.export;

import app.utils.Clipboard2;

/**
 * Shared access to the system clipboard's text.
 */
public final class ClipboardAccess {
	private static final ClipboardAccess INSTANCE = new ClipboardAccess();

	/**
	 * Private, so INSTANCE is the only object.
	 */
	private ClipboardAccess() {
	}

	public static ClipboardAccess getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the clipboard's text, or null when it holds none.
	 */
	public String getTextContents() {
		return Clipboard2.readText();
	}
}
