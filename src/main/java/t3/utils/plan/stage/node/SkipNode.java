/*
 * Node with the fixed fallback title "Skip".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows documents skipped.
 */
public class SkipNode extends ChildStage
{
	public SkipNode(Stage stage)
	{
		super(stage, "Skip");
	}
}
