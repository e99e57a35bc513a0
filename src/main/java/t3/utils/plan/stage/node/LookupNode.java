/*
 * Node for a GroupStage that renders its specification as a join line: collection, fields and
 * output name.
 */
package t3.utils.plan.stage.node;

import org.bson.Document;

import t3.utils.plan.ChildStage;
import t3.utils.plan.GroupStage;

/**
 * The plan node that shows a $lookup: which collection is joined on which fields.
 */
public class LookupNode extends ChildStage
{
	private final GroupStage stage;

	public LookupNode(GroupStage stage)
	{
		super(stage, "$lookup");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		Document spec = stage.getSpecification();
		// A specification without "from" falls back to the generic details line.
		if (spec.get("from") == null)
		{
			return super.getDetails();
		}
		String join = "from " + spec.get("from");
		if (spec.get("localField") != null)
		{
			// from "users", localField "uid", foreignField "_id" and as "user" give "from users on
			// uid = _id as user".
			join += " on " + spec.get("localField") + " = " + spec.get("foreignField");
		}
		return join + (spec.get("as") != null ? " as " + spec.get("as") : "");
	}
}
