/*
 * Presents a plan stage as a single SortStageNode over itself, in an immutable list rebuilt on
 * each call.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.SortStageNode;

public class SortStage extends Stage
{
	public SortStage(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new SortStageNode(this));
	}
}
