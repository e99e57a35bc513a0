/*
 * Node with the fixed fallback title "Count".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a count of the matching documents.
 */
public class CountNode extends ChildStage
{
	public CountNode(Stage stage)
	{
		super(stage, "Count");
	}
}
