/*
 * Node with the fallback title "$group".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a grouping of documents.
 */
public class GroupNode extends ChildStage
{
	public GroupNode(Stage stage)
	{
		super(stage, "$group");
	}
}
