/*
 * Mutable holder for search state flags, a count and the search text.
 */
package app.utils;

public class SearchOptions {
	public boolean enabled = false;
	public boolean dirty = false;
	public boolean readOnly = false;
    public int count = 0;

	public String text;
}
