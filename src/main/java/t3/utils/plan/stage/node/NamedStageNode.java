/*
 * Node for a NamedStage whose title is always the name passed in.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.NamedStage;

/**
 * The plan node of an aggregation stage known by its name only ("addFields" for $addFields).
 */
public class NamedStageNode extends ChildStage
{
	private final String name;

	public NamedStageNode(String name, NamedStage stage)
	{
		super(stage, name);
		this.name = name;
	}

	@Override
	public String getTitle()
	{
		// The title ignores any "stage" entry the operation may have.
		return name;
	}
}
