/*
 * Node with the fixed fallback title "Fetch".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a fetch of whole documents.
 */
public class FetchNode extends ChildStage
{
	public FetchNode(Stage stage)
	{
		super(stage, "Fetch");
	}
}
