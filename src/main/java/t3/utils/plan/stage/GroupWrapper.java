/*
 * Presents a plan stage as one GroupNode over itself, returned in a fresh immutable list on each
 * call.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.GroupNode;

public class GroupWrapper extends Stage
{
	public GroupWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new GroupNode(this));
	}
}
