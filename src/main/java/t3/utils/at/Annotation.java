/*
 * Holds the fixed text of a note on a document field; toString returns that same text.
 */
package t3.utils.at;

/**
 * A note attached to a document field, for example a comparison remark shown next to the value.
 */
public class Annotation
{
	private final String text;

	public Annotation(final String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
