/*
 * Node with the fixed fallback title "Count scan".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a count read off an index.
 */
public class CountScanNode extends ChildStage
{
	public CountScanNode(Stage stage)
	{
		super(stage, "Count scan");
	}
}
