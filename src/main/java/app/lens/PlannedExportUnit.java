/*
 * Copy task built from a QueryParts, always with a null project id.
 */
package app.lens;

/**
 * A copy unit planned by {@link CopyExportPlanner}: the copy task with its target collection.
 */
public final class PlannedExportUnit extends JsonExportTask
{
    PlannedExportUnit(String code, String description, String connectionId, String sourceDatabase,
        String sourceCollection, String targetDatabase, String targetCollection, QueryParts queryParts)
    {
        // queryParts is dereferenced, so it must not be null; pass QueryParts.EMPTY for a copy
        // with no query and no projection.
        super(code, description, null, connectionId, sourceDatabase, sourceCollection, targetDatabase, targetCollection,
            queryParts.query(), queryParts.projection());
    }

    /** The database copied to. */
    public String getDatabase()
    {
        // getDatabase and getCollection name the target side, not the source.
        return getTargetDatabase();
    }

    /** The collection copied to. */
    public String getCollection()
    {
        return getTargetCollection();
    }
}
