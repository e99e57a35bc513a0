package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a $match of an aggregation.
 */
public class MatchNode extends ChildStage
{
	public MatchNode(Stage stage)
	{
		super(stage, "$match");
	}
}
