/*
 * Builds English counts by adding an s to a word unless the count is exactly one; count also
 * prints the number with US digit grouping.
 */
package app.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * English plurals for counts in status texts.
 */
public final class Plurals
{
	private Plurals()
	{
	}

	/** The word, with an "s" unless the count is exactly one: ("document", 2) gives "documents". */
	public static String word(String word, long count)
	{
		// Only 1 is singular: 0 and -1 give the plural, e.g. ("file", 0) gives "files".
		return count == 1 ? word : word + "s";
	}

	/** Same as {@link #word}, for a word that carries its own leading space. */
	public static String suffix(String word, long count)
	{
		return word(word, count);
	}

	/** The grouped count and the word: (1234, "item") gives "1,234 items". */
	public static String count(long count, String word)
	{
		// Locale.US fixes comma grouping whatever the user's locale is.
		return NumberFormat.getIntegerInstance(Locale.US).format(count) + " " + word(word, count);
	}
}
