/*
 * Node with the fixed fallback title "Sort key generator".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows the sort keys computed for a sort.
 */
public class IndexNode extends ChildStage
{
	public IndexNode(Stage stage)
	{
		super(stage, "Sort key generator");
	}
}
