/*
 * Holds one checked copy unit and turns it into a PlannedExportUnit through toUnit. toUnit builds
 * the task's code and description from the source and target names.
 */
package app.lens;

import java.util.List;

import t3.utils.export.source.ExportFeatureGroup;
import t3.utils.export.target.ExportTarget;

/**
 * One copy unit that passed the checks: connection, source, target, converted query parts and
 * the warnings about settings the task server doesn't apply.
 */
final class ExportUnitPlan
{
    private final ConnectionSettings connection;
    private final ExportFeatureGroup source;
    private final ExportTarget target;
    private final QueryParts queryParts;
    private final List<String> warnings;

    ExportUnitPlan(ConnectionSettings connection, ExportFeatureGroup source, ExportTarget target, QueryParts queryParts,
        List<String> warnings)
    {
        this.connection = connection;
        this.source = source;
        this.target = target;
        this.queryParts = queryParts;
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list don't
        // show here. A null list or a null warning throws NullPointerException.
        this.warnings = List.copyOf(warnings);
    }

    List<String> getWarnings()
    {
        return warnings;
    }

    /**
     * @param taskName the program's task the copy belongs to, or null
     */
    PlannedExportUnit toUnit(String taskName)
    {
        String from = source.getDatabase() + "." + source.getCollection();
        String to = target.getDatabase() + "." + target.getCollection();
        String origin = taskName == null || taskName.isBlank() ? "" : EditorContext.origin(taskName) + " ";
        // For source shop.orders and target shop.orders_copy with no task name, the code is "Copy
        // shop.orders → shop.orders_copy" and the description is "Copies shop.orders to
        // shop.orders_copy.". A non-blank task name puts EditorContext.origin's text and a space
        // in front of the description.
        return new PlannedExportUnit("Copy " + from + " \u2192 " + to, origin + "Copies " + from + " to " + to + ".",
            connection.connectionId(), source.getDatabase(), source.getCollection(), target.getDatabase(),
            target.getCollection(), queryParts);
    }
}
