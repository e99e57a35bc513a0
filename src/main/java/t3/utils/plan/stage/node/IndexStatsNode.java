/*
 * Node for an IndexScanStage that builds a details line from its display name, key pattern,
 * direction and examined keys. It reports the stage's key-based cost.
 */
package t3.utils.plan.stage.node;

import org.bson.Document;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.IndexScanStage;

/**
 * The plan node of an index scan: the index, its keys, the direction and the keys examined.
 */
public class IndexStatsNode extends ChildStage
{
	private final IndexScanStage stage;

	public IndexStatsNode(IndexScanStage stage)
	{
		super(stage, "Index scan");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		StringBuilder details = new StringBuilder(stage.getDisplayName());
		// Without a "keyPattern" document the keys are left out.
		Document keys = getOperation().get("keyPattern", Document.class);
		if (keys != null)
		{
			details.append(' ').append(keys.toJson());
		}
		// Gives for example "<display name> {"a": 1}, forward, 40 keys examined".
		details.append(stage.isForward() ? ", forward" : ", backward");
		// -1 means not reported, so the count is left out.
		if (stage.getKeysExamined() >= 0)
		{
			details.append(", ").append(stage.getKeysExamined()).append(" keys examined");
		}
		return details.toString();
	}

	@Override
	public long getEstimatedCost()
	{
		// Uses the key-based estimate instead of the base default of -1.
		return stage.getEstimatedKeysCost();
	}
}
