/*
 * Node for a CollectionScanStage that shows its display name, direction and examined documents,
 * and passes the stage's cost estimate through.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.CollectionScanStage;

/**
 * The plan node of a collection scan: the namespace read, the direction and the documents examined.
 */
public class CollectionScanNode extends ChildStage
{
	private final CollectionScanStage stage;

	public CollectionScanNode(CollectionScanStage stage)
	{
		super(stage, "Collection scan");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		// Forward with 120 documents gives "<display name>, forward, 120 docs examined"; with -1
		// the count part is left out.
		String details = stage.getDisplayName() + (stage.isForward() ? ", forward" : ", backward");
		return stage.getDocsExamined() >= 0 ? details + ", " + stage.getDocsExamined() + " docs examined" : details;
	}

	@Override
	public long getEstimatedCost()
	{
		// Passes on the stage's own estimate instead of the base default of -1.
		return stage.getEstimatedCost();
	}
}
