/*
 * Node for a FilteredStage that shows the operation's "filter" document as JSON.
 */
package t3.utils.plan.stage.node;

import org.bson.Document;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.FilteredStage;

/**
 * The plan node of the filter a stage applies to what it reads.
 */
public class FilterNode extends ChildStage
{
	public FilterNode(FilteredStage stage)
	{
		super(stage, "Filter");
	}

	@Override
	public String getTitle()
	{
		// Fixed, so the operation's "stage" entry does not name this node.
		return "Filter";
	}

	@Override
	public String getDetails()
	{
		// Without a "filter" entry the details line is empty.
		Document filter = getOperation().get("filter", Document.class);
		return filter != null ? filter.toJson() : "";
	}
}
