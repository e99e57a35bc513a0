/*
 * Abstract stage that carries a name next to its operation document, for aggregation stages that
 * have no class of their own.
 */
package t3.utils.plan;

import org.bson.Document;

/**
 * A stage known by its name only (an aggregation stage such as "$addFields" that has no node of its own).
 */
public abstract class NamedStageBase extends Stage
{
	private final String name;

	public NamedStageBase(ParentStage parent, String name, Document operation)
	{
		super(parent, operation);

		// A null name is stored as "", so getName never returns null.
		this.name = name != null ? name : "";
	}

	public String getName()
	{
		return name;
	}
}
