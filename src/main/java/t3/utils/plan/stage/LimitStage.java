/*
 * Reads limitAmount from the operation, defaulting to 0, and chooses its plan nodes by that value.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.ExchangeStageNode;
import t3.utils.plan.stage.node.LimitStageNode;

public class LimitStage extends Stage
{
	private final long limitAmount;

	public LimitStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		this.limitAmount = ((Number)DocumentValues.get(getOperation(), List.of("limitAmount"), Number.class, 0L)).longValue();
	}

	public long getLimitAmount()
	{
		return limitAmount;
	}

	@Override
	public List getStages()
	{
		// A positive limit such as 5 yields an ExchangeStageNode followed by a LimitStageNode.
		// Zero, a missing value or a negative one yields only the LimitStageNode.
		if (getLimitAmount() > 0)
		{
			return List.of(
				new ExchangeStageNode(this),
				new LimitStageNode(this)
			);
		}
		else
		{
			return List.of(new LimitStageNode(this));
		}
	}
}
