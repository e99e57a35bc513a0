/*
 * Holds rendered text and two offset maps, stored as passed in without copying; toString yields
 * only the text.
 */
package app.utils;

import java.util.Map;

/**
 * Text rendered from a document tree, with the start and end offsets of each rendered field's
 * value in the text (keyed by the field node).
 */
public class RenderedText
{
	public final String text;
	/**
	 * Raw maps: nothing here checks that the keys are field nodes or that the values are offsets.
	 */
	public final Map startOffsets;
	public final Map endOffsets;

	public RenderedText(String text, Map startOffsets, Map endOffsets)
	{
		this.text = text;
		this.startOffsets = startOffsets;
		this.endOffsets = endOffsets;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
