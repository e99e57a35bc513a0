package app.utils.docsview;

/**
 * How a documents view copies the selected fields to the clipboard.
 */
public enum CopyMode
{
	/**
	 * The values of the selected fields as plain text, one per line.
	 */
	FIELD
}
