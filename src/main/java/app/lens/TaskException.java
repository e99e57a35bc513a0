/*
 * Checked exception that carries only a message text.
 */
package app.lens;

final class TaskException extends Exception {

	TaskException(final String message) {
		// Disables suppression and stack trace capture, so only the message is kept.
		super(message, null, false, false);
	}

}
