/*
 * A static front over MessageDialogs. Each method passes its arguments on unchanged and returns
 * whatever the matching MessageDialogs method returns, so the look and behaviour of every dialog
 * are decided there. The only logic of its own is in showErrorDetails, which picks one of two
 * error forms depending on whether a cause is present.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Short names for the message dialogs the documents views show; each opens the matching
 * {@link MessageDialogs} dialog.
 */
public final class Dialogs {

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private Dialogs() {
	}

	/**
	 * A message box with the given buttons and a "don't show again" toggle; a remembered answer
	 * (other than the skip button) is returned without showing the box.
	 */
	public static int openWithToggle(Shell shell, String title, String message, int kind, String preferenceKey,
			String[] labels, int defaultIndex, int skipIndex) {
		return MessageDialogs.showRememberableDialog(shell, title, message, kind, preferenceKey, labels, defaultIndex,
				skipIndex);
	}

	/** A message box with the given kind and buttons; returns the index of the chosen button or -1. */
	public static int open(Shell shell, String title, String message, int kind, String[] labels, int defaultIndex) {
		return MessageDialogs.showMessageDialog(shell, title, message, kind, labels, defaultIndex);
	}

	/** OK/Cancel confirmation; true for OK. */
	public static boolean confirm(Shell shell, String title, String message) {
		return MessageDialogs.confirmOk(shell, title, message);
	}

	/** Confirmation whose first button carries the given label; true when it is chosen. */
	public static boolean confirmWithButton(Shell shell, String title, String message, String label) {
		return MessageDialogs.confirmWithLabel(shell, title, message, label);
	}

	public static void showInfo(Shell shell, String title, String message) {
		MessageDialogs.showInfoMessage(shell, title, message);
	}

	public static void showWarning(Shell shell, String title, String message) {
		MessageDialogs.showWarningMessage(shell, title, message);
	}

	/** An error with its cause; the cause's message is added to the text. */
	public static void showError(Shell shell, String title, String message, Throwable cause) {
		MessageDialogs.showErrorWithThrowable(shell, title, message, cause);
	}

	public static void showException(Shell shell, String title, Throwable cause) {
		MessageDialogs.showThrowableDialog(shell, title, cause);
	}

	/** An error dialog built from the details' message and cause. */
	public static void showErrorDetails(Shell shell, String heading, ErrorDetails details) {
		// With no cause the plain error message form is used; with a cause, the form that also
		// shows the throwable's message.
		if (details.cause() == null) {
			MessageDialogs.showErrorMessage(shell, heading, details.message());
		} else {
			MessageDialogs.showErrorWithThrowable(shell, heading, details.message(), details.cause());
		}
	}
}
