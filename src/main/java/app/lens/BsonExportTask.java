/*
 * Record for a comparison task: the source and target collections plus the ContextItem options,
 * named by code and described by description.
 */
package app.lens;

/**
 * A task-server task that compares two collections with the given options.
 *
 * @param code the task name, e.g. {@code "Compare shop.orders → shop.orders_copy"}
 * @param description where the comparison comes from
 */
public record BsonExportTask(String code, String description, CollectionTarget source, CollectionTarget target,
    ContextItem options) implements LensTask, Unit
{
    /**
     * detail() and taskType() both return this one constant, so the two cannot disagree.
     */
    static final String TYPE = "COMPARE";

    @Override
    public String detail()
    {
        return TYPE;
    }

    public String taskType()
    {
        return TYPE;
    }
}
