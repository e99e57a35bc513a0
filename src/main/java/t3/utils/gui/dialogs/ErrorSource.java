/*
 * Wraps a single origin text; defaults() always hands out the same shared instance, whose origin
 * is "application".
 */
package t3.utils.gui.dialogs;

/**
 * Where an error shown in a dialog came from (for example a collection view or a shell), used to
 * describe the error to the user.
 */
public record ErrorSource(String origin) {

	private static final ErrorSource DEFAULTS = new ErrorSource("application");

	public static ErrorSource defaults() {
		return DEFAULTS;
	}
}
