/*
 * Puts text on and reads text from the system clipboard through SWT. Each call opens a fresh
 * Clipboard on the default display and disposes it before returning, so no clipboard handle
 * outlives a call.
 */
package app.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Reads and writes plain text on the system clipboard. Must be called on the display thread.
 */
public final class Clipboard2
{
	private Clipboard2()
	{
	}

	/**
	 * Puts the text on the clipboard. Empty or null text is not copied (SWT refuses it).
	 */
	public static void copyText(String text)
	{
		if (text == null || text.isEmpty())
			return;
		// Disposed in the finally block, so the native clipboard handle is released even when
		// setContents throws.
		final Clipboard clipboard = new Clipboard(Display.getDefault());
		try
		{
			clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		}
		finally
		{
			clipboard.dispose();
		}
	}

	/**
	 * Same as {@link #copyText(String)}.
	 */
	public static void copy(String text)
	{
		copyText(text);
	}

	/**
	 * Returns the clipboard's text, or null when it holds no text.
	 */
	public static String readText()
	{
		final Clipboard clipboard = new Clipboard(Display.getDefault());
		try
		{
			return (String)clipboard.getContents(TextTransfer.getInstance());
		}
		finally
		{
			clipboard.dispose();
		}
	}
}
