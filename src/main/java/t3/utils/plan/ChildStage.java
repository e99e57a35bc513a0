/*
 * Abstract base of the drawn plan nodes. Each node wraps a Stage and reads that stage's operation
 * document. The title comes from the operation's "stage" entry, or from the fallback title a
 * subclass passes. The details line joins selected operation entries with any "$..."
 * specification, and subclasses override title, details or cost where they know more.
 */
package t3.utils.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bson.Document;

/**
 * One node of a drawn explain plan: shows (part of) a stage with a title, a line of details and,
 * where the stage can estimate one, the cost in bytes read.
 */
public abstract class ChildStage
{
	/** Operation entries worth a mention in the details line, with their labels. */
	private static final String[][] DETAIL_KEYS = {
		{"indexName", "index"},
		{"keyPattern", "keys"},
		{"sortPattern", "sort"},
		{"limitAmount", "limit"},
		{"skipAmount", "skip"},
		{"transformBy", "projection"},
		{"nReturned", "returned"},
		{"executionTimeMillisEstimate", "ms"}
	};

	private final Stage stage;
	/**
	 * Used as the title only when the operation has no "stage" entry.
	 */
	private final String fallbackTitle;

	protected ChildStage(Stage stage, String fallbackTitle)
	{
		this.stage = stage;
		this.fallbackTitle = fallbackTitle;
	}

	public Stage getStage()
	{
		return stage;
	}

	public Document getOperation()
	{
		return stage.getOperation();
	}

	/**
	 * The server's stage name in words ("IXSCAN" gives "Index scan"), or the node's own title when the
	 * operation carries no stage name (aggregation stages such as $match).
	 */
	public String getTitle()
	{
		// getString casts the entry, so a "stage" value that is not a string throws instead of
		// falling back.
		String name = getOperation().getString("stage");
		return name != null ? readable(name) : fallbackTitle;
	}

	/**
	 * A line of what the stage does and counted; empty when there is nothing to say.
	 */
	public String getDetails()
	{
		List<String> parts = new ArrayList<>();
		for (String[] key : DETAIL_KEYS)
		{
			Object value = getOperation().get(key[0]);
			if (value != null)
			{
				// Entries follow the DETAIL_KEYS order, not the document's; {"nReturned": 5,
				// "indexName": "a_1"} gives "index a_1, returned 5".
				parts.add(key[1] + " " + (value instanceof Document ? ((Document)value).toJson() : value));
			}
		}
		// an aggregation stage keeps its specification under its own name, e.g. {"$match": {...}}
		for (String key : getOperation().keySet())
		{
			Object value = getOperation().get(key);
			if (key.startsWith("$") && value != null)
			{
				parts.add(value instanceof Document ? ((Document)value).toJson() : String.valueOf(value));
			}
		}
		// With no matching entries the list is empty and the result is "".
		return String.join(", ", parts);
	}

	/**
	 * Estimated bytes the stage reads, -1 when it cannot be estimated.
	 */
	public long getEstimatedCost()
	{
		// The default; subclasses that can estimate override it.
		return -1;
	}

	/**
	 * "COLLSCAN" gives "Collection scan", "SORT_KEY_GENERATOR" gives "Sort key generator"; names of
	 * aggregation stages ("$group") stay as they are.
	 */
	public static String readable(String stageName)
	{
		// Null or empty names return unchanged, which also keeps charAt(0) below from failing on
		// an empty string.
		if (stageName == null || stageName.isEmpty() || stageName.startsWith("$"))
		{
			return stageName;
		}
		switch (stageName)
		{
			case "COLLSCAN":
				return "Collection scan";
			case "IXSCAN":
				return "Index scan";
			case "IDHACK":
				return "_id lookup";
			case "EXPRESS_IXSCAN":
				return "Express index scan";
			default:
				// "SORT_KEY_GENERATOR" becomes "sort key generator", then only the first letter is
				// raised: "Sort key generator".
				String words = stageName.replace('_', ' ').toLowerCase(Locale.ROOT);
				return Character.toUpperCase(words.charAt(0)) + words.substring(1);
		}
	}
}
