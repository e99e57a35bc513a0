/*
 * Node with the fixed fallback title "Projection".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a projection of the documents.
 */
public class ProjectNode extends ChildStage
{
	public ProjectNode(Stage stage)
	{
		super(stage, "Projection");
	}
}
