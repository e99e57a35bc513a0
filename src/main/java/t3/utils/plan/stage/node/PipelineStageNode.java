/*
 * Node with the fixed fallback title "Stage".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows a stage the plan view has no special node for.
 */
public class PipelineStageNode extends ChildStage
{
	public PipelineStageNode(Stage stage)
	{
		super(stage, "Stage");
	}
}
