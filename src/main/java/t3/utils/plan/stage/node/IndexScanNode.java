/*
 * Node with the fixed fallback title "Index scan".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a scan of an index.
 */
public class IndexScanNode extends ChildStage
{
	public IndexScanNode(Stage stage)
	{
		super(stage, "Index scan");
	}
}
