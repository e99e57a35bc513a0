/*
 * Node for an IdLookupStage that shows its examined documents with its display name, and passes
 * the stage's cost through.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.IdLookupStage;

/**
 * The plan node of a lookup by _id through the _id index.
 */
public class IdLookupNode extends ChildStage
{
	private final IdLookupStage stage;

	public IdLookupNode(IdLookupStage stage)
	{
		super(stage, "_id lookup");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		// 1 examined gives "1 docs examined in <display name>"; -1 gives the display name alone.
		return stage.getDocsExamined() >= 0 ? stage.getDocsExamined() + " docs examined in " + stage.getDisplayName() : stage.getDisplayName();
	}

	@Override
	public long getEstimatedCost()
	{
		return stage.getEstimatedCost();
	}
}
