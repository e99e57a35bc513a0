/*
 * Node for a LimitStage with the fixed title "Limit" and a details line built from the limit
 * amount.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.LimitStage;

/**
 * The plan node that shows how many documents a limit lets through.
 */
public class ExchangeStageNode extends ChildStage
{
	private final LimitStage stage;

	public ExchangeStageNode(LimitStage stage)
	{
		super(stage, "Limit");
		this.stage = stage;
	}

	@Override
	public String getTitle()
	{
		// Fixed, so the operation's "stage" entry is not used here.
		return "Limit";
	}

	@Override
	public String getDetails()
	{
		// A limit of 10 gives "at most 10 documents".
		return "at most " + stage.getLimitAmount() + " documents";
	}
}
