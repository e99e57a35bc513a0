/*
 * Node with the fixed fallback title "$unwind".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows an $unwind of an aggregation.
 */
public class UnwindNode extends ChildStage
{
	public UnwindNode(Stage stage)
	{
		super(stage, "$unwind");
	}
}
