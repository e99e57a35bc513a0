/*
 * Base for stages whose operation may carry a filter document. Subclasses supply their nodes
 * through createStages, and the final getStages puts a FilterNode before them when a filter
 * exists.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.FilterNode;

public abstract class FilteredStage extends Stage
{
	private final Document filter;

	public FilteredStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		this.filter = getOperation().get("filter", Document.class);
	}

	@Override
	public final List getStages()
	{
		// createStages must return a mutable list, since add(0, ...) on an immutable one such as
		// List.of throws.
		List children = createStages();
		// a filter node goes in front of the stage's own nodes
		if (filter != null)
		{
			children.add(0, new FilterNode(this));
		}

		return children;
	}

	protected abstract List<ChildStage> createStages();
}
