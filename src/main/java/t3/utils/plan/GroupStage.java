/*
 * Abstract stage for aggregation stages whose specification sits under their own "$name" key;
 * getSpecification finds that entry for nodes such as LookupNode.
 */
package t3.utils.plan;

import org.bson.Document;

/**
 * A stage that combines documents (a $group or a $lookup of an aggregation): its operation holds the
 * stage's specification under its own name.
 */
public abstract class GroupStage extends Stage
{
	public GroupStage(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	/**
	 * The specification of the first "$..." entry of the operation, or an empty document.
	 */
	public Document getSpecification()
	{
		// Keys are visited in document order; a "$..." key whose value is not a document is passed
		// over.
		for (String key : getOperation().keySet())
		{
			if (key.startsWith("$") && getOperation().get(key) instanceof Document)
			{
				return getOperation().get(key, Document.class);
			}
		}
		// A fresh empty document rather than null, so callers can read entries such as "from"
		// without a null check.
		return new Document();
	}
}
