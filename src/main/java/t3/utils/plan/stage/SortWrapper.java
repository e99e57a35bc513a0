/*
 * Presents a plan stage as one IndexNode over itself, returned in a new immutable single-element
 * list each call.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.IndexNode;

public class SortWrapper extends Stage
{
	public SortWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new IndexNode(this));
	}
}
