/*
 * Node with the fixed fallback title "Index".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a combination of index scans (OR, AND, merge sort).
 */
public class IndexWrapperNode extends ChildStage
{
	public IndexWrapperNode(Stage stage)
	{
		super(stage, "Index");
	}
}
