/*
 * Renders done and total as a parenthesised progress text with US digit grouping.
 */
package app.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats progress as "(done of total)", e.g. "(1,500 of 10,000)"; an unknown total shows the
 * count alone.
 */
public class ProgressFormatter
{
	/**
	 * NumberFormat is not synchronized, so one formatter instance should not be used by several
	 * threads calling format at the same time.
	 */
	private final NumberFormat numbers = NumberFormat.getIntegerInstance(Locale.US);

	public String format(long done, long total)
	{
		// A total of 0 or less counts as unknown: format(42, 0) gives "(42)".
		if (total <= 0)
			return "(" + numbers.format(done) + ")";
		return "(" + numbers.format(done) + " of " + numbers.format(total) + ")";
	}
}
