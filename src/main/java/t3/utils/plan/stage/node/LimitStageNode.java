/*
 * Node with the fixed fallback title "Limit".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows the limit of returned documents.
 */
public class LimitStageNode extends ChildStage
{
	public LimitStageNode(Stage stage)
	{
		super(stage, "Limit");
	}
}
