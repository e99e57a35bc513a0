/*
 * Node with the fixed fallback title "Sort".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a sort.
 */
public class SortNode extends ChildStage
{
	public SortNode(Stage stage)
	{
		super(stage, "Sort");
	}
}
