/*
 * Shows a stage that carries a name as a NamedStageNode labelled with that name.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.NamedStageBase;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.NamedStageNode;

public class NamedStage extends NamedStageBase
{
	public NamedStage(ParentStage parent, String name, Document operation)
	{
		super(parent, name, operation);
	}

	@Override
	public List getStages()
	{
		String name = getName();
		// Only one leading dollar sign is dropped: "$match" becomes "match", "$$x" becomes "$x",
		// and a name without one passes unchanged.
		if (name.startsWith("$"))
		{
			name = name.substring(1);
		}

		return List.of(new NamedStageNode(name, this));
	}
}
