/*
 * Node with the fixed fallback title "Sort".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows an in-memory sort.
 */
public class SortStageNode extends ChildStage
{
	public SortStageNode(Stage stage)
	{
		super(stage, "Sort");
	}
}
