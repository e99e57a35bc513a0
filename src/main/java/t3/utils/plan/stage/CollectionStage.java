/*
 * Keeps the parent's qualified name as its namespace and lists a CollectionStageNode, with a
 * FilterNode placed first when the operation holds a filter.
 */
package t3.utils.plan.stage;

import com.google.common.collect.Lists;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.CollectionStageNode;

public class CollectionStage extends FilteredStage
{
	private final String namespace;

	public CollectionStage(ParentStage parentStage, Document operation)
	{
		super(parentStage, operation);

		this.namespace = parentStage.getQualifiedName();
	}

	public String getNamespace()
	{
		return namespace;
	}

	@Override
	protected List<ChildStage> createStages()
	{
		// This is a mutable ArrayList, so FilteredStage can prepend its filter node.
		return Lists.newArrayList(new CollectionStageNode(this));
	}
}
