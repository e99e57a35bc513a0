/*
 * Node with the fixed fallback title "Exchange".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows the exchange of documents between threads.
 */
public class ChildFetchNode extends ChildStage
{
	public ChildFetchNode(Stage stage)
	{
		super(stage, "Exchange");
	}
}
