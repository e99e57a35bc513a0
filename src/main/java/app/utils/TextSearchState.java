/*
 * Persists a text search editor's state as a tab descriptor of type "TextSearchInput", version 1.
 * The map constructor restores it from saved properties, and getText reads the "input.text" entry
 * back.
 */
package app.utils;

import java.util.Map;

import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved state of a text search editor: the search text and the values of its bound controls.
 */
public class TextSearchState extends TabDescriptorBase
{
	public TextSearchState()
	{
	}

	public TextSearchState(Map properties)
	{
		super(properties);
	}

	@Override
	public String getType()
	{
		return "TextSearchInput";
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	/**
	 * The stored search text; empty when none was stored.
	 */
	public String getText()
	{
		final Object text = get("input.text");
		// Any stored object is turned into text with toString, so a value that is not a string
		// still comes back as a string.
		return text == null ? "" : text.toString();
	}
}
