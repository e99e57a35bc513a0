/*
 * Node with the fixed fallback title "Scan".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a scan that reads documents.
 */
public class ScanNode extends ChildStage
{
	public ScanNode(Stage stage)
	{
		super(stage, "Scan");
	}
}
