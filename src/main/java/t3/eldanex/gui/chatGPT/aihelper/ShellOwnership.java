/*
 * Tells a popup whether a newly focused shell should close it.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Decides whether focus moving to a shell takes it away from a popup: it does unless the focused shell is the
 * popup itself or a shell the popup opened (e.g. a dialog on top of it).
 */
final class ShellOwnership
{
	private ShellOwnership()
	{
	}

	/**
	 * True when the focused shell is owned by the application outside the popup (the anchor's window or any other
	 * window), so the popup should close.
	 */
	static boolean isOutsidePopup(Shell focusShell, Shell popupShell, Shell anchorShell)
	{
		// With no focused shell or no popup there is nothing to decide, so the popup stays.
		if (focusShell == null || popupShell == null)
			return false;
		// The anchor's shell counts as outside before any parent walk, so focus returning to it
		// closes the popup.
		if (focusShell == anchorShell)
			return true;
		// Walks from the focused shell itself up through its parents; reaching the popup means
		// focus is in the popup or in a shell it opened.
		for (Composite s = focusShell; s != null; s = s.getParent())
		{
			if (s == popupShell)
				return false;
		}
		return true;
	}
}
