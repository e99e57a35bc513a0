/*
 * Record for one checked import. toTask builds the CollectionImportTask, leaves the warnings out
 * and sets the project id to null.
 */
package app.lens;

import java.nio.file.Path;
import java.util.List;

/**
 * One import that passed the checks: format, source file, target and managed connection, with
 * the warnings about settings the task server doesn't apply.
 */
record TaskDraft(SaveFormat format, Path file, String database, String collection, ConnectionSettings connection,
    boolean dropCollection, List<String> warnings)
{
    /**
     * @param studioTaskName the program's task that defines the import, or null
     */
    CollectionImportTask toTask(String studioTaskName)
    {
        // The code reads "Import <ImportPlanner.fileName(file)> into database.collection". The
        // task's source is file.toString(), so the path is passed on exactly as held.
        return new CollectionImportTask("Import " + ImportPlanner.fileName(file) + " into " + database + "." + collection,
            ImportPlanner.taskDescription(studioTaskName, file), null, connection.connectionId(), database, collection,
            format, file.toString(), dropCollection);
    }
}
