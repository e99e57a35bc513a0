/*
 * Node for a CollectionStage whose details line is the stage's namespace.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.CollectionStage;

/**
 * The plan node of the collection an aggregation reads from ($cursor).
 */
public class CollectionStageNode extends ChildStage
{
	private final CollectionStage stage;

	public CollectionStageNode(CollectionStage stage)
	{
		super(stage, "Collection");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		// Replaces the generic details line completely.
		return stage.getNamespace();
	}
}
