/*
 * Tests whether user-typed JSON amounts to an empty filter.
 */
package app.utils;

/**
 * Checks on JSON text typed by users.
 */
public final class JsonTexts
{
	private JsonTexts()
	{
	}

	/**
	 * True for blank text and for an object without content, "{}" with any white space in between.
	 */
	public static boolean isEmptyObject(String json)
	{
		if (json == null)
			return true;
		// All whitespace is removed, so " { \n } " and "" both count as empty, and so does null.
		String compact = json.replaceAll("\\s+", "");
		return compact.isEmpty() || compact.equals("{}");
	}
}
