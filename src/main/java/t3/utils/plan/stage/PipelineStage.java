/*
 * Presents a plan stage as a single PipelineStageNode over itself; construction only forwards
 * parent and operation to Stage.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.PipelineStageNode;

public class PipelineStage extends Stage
{
    public PipelineStage(ParentStage parent, Document operation)
    {
        super(parent, operation);
    }

    @Override
    public List getStages()
    {
        return List.of(new PipelineStageNode(this));
    }
}
