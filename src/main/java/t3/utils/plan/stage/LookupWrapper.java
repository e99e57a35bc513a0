/*
 * Extends GroupStage so that its node list is one LookupNode over itself; construction only
 * forwards parent and operation.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.GroupStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.LookupNode;

public class LookupWrapper extends GroupStage
{
	public LookupWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new LookupNode(this));
	}
}
