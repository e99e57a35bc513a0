/*
 * Validates dialog export tasks and turns each into a Unit the target service can run, or stops at
 * the first problem with a user-facing reason. plan converts tasks in list order through
 * convertUnit and buildUnit, collecting units and de-duplicated warnings. Any
 * ExportValidationException aborts the whole plan as an ExportError. buildUnit checks format,
 * source collection, file target, connection, masking and incremental mode in that order, so the
 * first failing check decides the message. findFailure reuses plan only to learn whether sending
 * is possible, and the injected connection resolver is the only instance state.
 */
package app.lens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import t3.utils.export.FileTarget;
import t3.utils.export.ImportDialog;
import t3.utils.export.source.AggregationSource;
import t3.utils.export.source.DatabaseSource;
import t3.utils.export.source.ExportSource;
import t3.utils.export.sources.MultiSource;
import t3.utils.export.sources.QuerySource;
import t3.utils.export.source.ResultsPanel2;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.targets.TargetSettings;
import t3.utils.export.tasks.CollectionExportTask;
import t3.utils.export.tasks.CsvExportTask;
import t3.utils.export.tasks.ExcelExportTask;
import t3.utils.export.tasks.ExportTask;
import t3.utils.export.tasks.JsonExportTask;
import t3.utils.export.tasks.MongodumpExportTask;
import t3.utils.export.tasks.SqlExportTask;
import t3.utils.naming.placeholders.PlaceholderToken;

/**
 * Converts export tasks into units that 3T Lens can run, or explains in plain language why they
 * can't be sent there.
 */
public final class ExportPlanner
{
    static final String NOTHING_TO_EXPORT_MESSAGE = "There is nothing to export.";
    static final String UNSUPPORTED_EXPORT_TYPE_MESSAGE = "This type of export can't be saved on "
        + "3T Lens. Use a JSON or CSV export.";
    static final String BSON_EXPORT_MESSAGE = "BSON (mongodump) exports can't be saved on "
        + "3T Lens. Use a JSON or CSV export.";
    static final String COLLECTION_TARGET_MESSAGE = "Exports to another collection can't be saved on "
        + "3T Lens. Use a JSON or CSV export.";
    static final String QUERY_EXPORT_MESSAGE = "Query exports can't be saved on 3T Lens"
        + ". Export the whole collection.";
    static final String MULTIPLE_COLLECTIONS_MESSAGE = "3T Lens exports one collection per task. "
        + "Export a single collection to save it on 3T Lens.";
    static final String AGGREGATION_EXPORT_MESSAGE = "Aggregation results can't be saved on "
        + "3T Lens. Export a collection.";
    static final String SELECTION_EXPORT_MESSAGE = "Selected documents and query results can't be "
        + "saved on 3T Lens. Export a collection.";
    static final String CHOOSE_COLLECTION_MESSAGE = "Choose a database and collection to export before "
        + "saving the export on 3T Lens.";
    static final String CLIPBOARD_TARGET_MESSAGE = "Clipboard targets can't be saved on "
        + "3T Lens. Choose a file.";
    static final String FILE_REQUIRED_MESSAGE = "3T Lens needs a file to export to. "
        + "Choose a file.";
    static final String INVALID_FILE_MESSAGE = "The export file is not valid. Choose another file.";
    static final String PLACEHOLDER_MESSAGE = "3T Lens doesn't replace placeholders such "
        + "as ${date}, ${time} or ${datetime} in the file name. Remove them to save the export on "
        + "3T Lens.";
    static final String CHOOSE_SOURCE_MESSAGE = "Choose a source connection before saving the export on "
        + "3T Lens.";
    static final String UNMANAGED_CONNECTION_MESSAGE = "The source connection is not managed by "
        + "Access Manager, so 3T Lens can't use it.";
    static final String DATA_MASKING_MESSAGE = "Data masking can't be applied by 3T Lens"
        + ", so this export can't be saved there.";
    static final String INCREMENTAL_EXPORT_MESSAGE = "Incremental exports can't be saved on "
        + "3T Lens, because the 3T Lens"
        + " task exports all documents on every run.";
    /**
     * This prefix is added to a failure only when several tasks are planned, using a 1-based
     * index, e.g. "Export unit #2: …".
     */
    static final String EXPORT_UNIT_PREFIX = "Export unit #";

    /**
     * Maps a source connection id to its settings. An empty Optional means the connection can't be
     * used, and that unit fails with the unmanaged-connection message.
     */
    private final Function<UUID, Optional<ConnectionSettings>> connectionResolver;

    /**
     * @param connectionResolver resolves a connection id to a managed connection
     */
    public ExportPlanner(Function<UUID, Optional<ConnectionSettings>> connectionResolver)
    {
        // A null resolver fails at construction rather than later during planning.
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    public ExportPlanner()
    {
        this(ConnectionLookup::findConnection);
    }

    /**
     * Reports why the dialog's exports can't be sent to 3T Lens, or empty when they can.
     *
     * @param tasks the dialog's export tasks
     * @return the reason the tasks can't be sent, or empty when they can
     */
    public Optional<String> findFailure(List<ExportTask> tasks)
    {
        // A null task name is passed because only the error branch is read here. A successful plan
        // is discarded.
        var result = plan(tasks, null);
        return result instanceof ExportError error ? Optional.of(error.message()) : Optional.empty();
    }

    /**
     * @param tasks the dialog's export tasks
     * @param taskName the Studio 3T task name, or null
     * @return the planned export units or the reason the tasks can't be sent
     */
    public ExportPlanResult plan(List<ExportTask> tasks, String taskName)
    {
        // Null and empty lists are rejected up front, so a returned ExportPlan always holds at
        // least one unit.
        if (tasks == null || tasks.isEmpty())
        {
            return new ExportError(NOTHING_TO_EXPORT_MESSAGE);
        }

        List<Unit> units = new ArrayList<>();
        // LinkedHashSet drops warnings repeated across units but keeps first-seen order, so two
        // JSON tasks raising the same format warning report it once.
        var warnings = new LinkedHashSet<String>();
        try
        {
            // The first invalid task ends planning. Later tasks are never checked, and no partial
            // plan is returned.
            for (int i = 0; i < tasks.size(); i++)
            {
                var unitResult = convertUnit(tasks, i);
                units.add(unitResult.toUnit(taskName));
                warnings.addAll(unitResult.warnings());
            }
        }
        catch (ExportValidationException ex)
        {
            // The message, possibly prefixed by convertUnit, becomes the whole user-facing error.
            return new ExportError(ex.getMessage());
        }

        return new ExportPlan(units, List.copyOf(warnings));
    }

    private ExportUnitResult convertUnit(List<ExportTask> tasks, int index) throws ExportValidationException
    {
        try
        {
            return buildUnit(tasks.get(index));
        }
        catch (ExportValidationException ex)
        {
            // A single task's message stays unprefixed. With several tasks, the index tells the
            // user which one failed, e.g. index 1 becomes "Export unit #2: …".
            if (tasks.size() == 1)
            {
                throw ex;
            }
            throw new ExportValidationException(EXPORT_UNIT_PREFIX + (index + 1) + ": " + ex.getMessage());
        }
    }

    private ExportUnitResult buildUnit(ExportTask task) throws ExportValidationException
    {
        // The order of checks decides which message the user sees. An Excel task with a query
        // source reports the Excel format message, because resolveFormat throws before
        // requireCollection runs.
        var format = resolveFormat(task);
        TaskPanelBase source = requireCollection(task);
        String filePath = requireFilePath(task);
        ConnectionSettings connection = resolveConnection(source);
        checkMasking(task);
        checkNotIncremental(task);
        // Database and collection come from the source panel, which requireCollection has already
        // checked are non-blank.
        return new ExportUnitResult(format, source.getDatabase(), source.getCollection(), connection, filePath);
    }

    /**
     * Only JSON and CSV tasks are accepted, each paired with the warnings FormatWarnings derives
     * for that format.
     */
    private static ExportFormatSettings resolveFormat(ExportTask task) throws ExportValidationException
    {
        if (task instanceof JsonExportTask json)
        {
            return new ExportFormatSettings(TextFormat.JSON, FormatWarnings.jsonWarnings(json));
        }

        if (task instanceof CsvExportTask csv)
        {
            return new ExportFormatSettings(TextFormat.CSV, FormatWarnings.csvWarnings(csv.options()));
        }

        throw new ExportValidationException(unsupportedFormatMessage(task));
    }

    /**
     * Picks the most specific rejection text. Mongodump, Excel and SQL are tested first, then
     * CollectionExportTask, and any other task type gets the generic message.
     */
    private static String unsupportedFormatMessage(ExportTask task)
    {
        if (task instanceof MongodumpExportTask)
        {
            return BSON_EXPORT_MESSAGE;
        }

        if (task instanceof ExcelExportTask)
        {
            return formatMessage("Excel");
        }

        if (task instanceof SqlExportTask)
        {
            return formatMessage("SQL");
        }

        return task instanceof CollectionExportTask
            ? COLLECTION_TARGET_MESSAGE : UNSUPPORTED_EXPORT_TYPE_MESSAGE;
    }

    private static String formatMessage(String formatName)
    {
        return formatName + " exports can't be saved on 3T Lens"
            + ". Use a JSON or CSV export.";
    }

    /**
     * Accepts only a TaskPanelBase source with a non-blank database and collection. A missing
     * source and blank names produce the same message.
     */
    private static TaskPanelBase requireCollection(ExportTask task) throws ExportValidationException
    {
        ExportSource source = task.source();
        if (source == null)
        {
            throw new ExportValidationException(CHOOSE_COLLECTION_MESSAGE);
        }

        if (!(source instanceof TaskPanelBase panel))
        {
            throw new ExportValidationException(unsupportedSourceMessage(source));
        }

        if (isBlank(panel.getDatabase()) || isBlank(panel.getCollection()))
        {
            throw new ExportValidationException(CHOOSE_COLLECTION_MESSAGE);
        }

        return panel;
    }

    /**
     * Query and aggregation sources get their own texts. Database, results-panel and multi sources
     * count as several collections, and any other non-panel source is treated as a selection.
     */
    private static String unsupportedSourceMessage(ExportSource source)
    {
        if (source instanceof QuerySource)
        {
            return QUERY_EXPORT_MESSAGE;
        }

        if (source instanceof AggregationSource)
        {
            return AGGREGATION_EXPORT_MESSAGE;
        }

        return isMultiCollectionSource(source) ? MULTIPLE_COLLECTIONS_MESSAGE : SELECTION_EXPORT_MESSAGE;
    }

    static boolean isMultiCollectionSource(ExportSource source)
    {
        return source instanceof DatabaseSource
            || source instanceof ResultsPanel2
            || source instanceof MultiSource;
    }

    /**
     * Extracts the bare file name of the export's file target, e.g. {@code users.csv}.
     */
    private static String requireFilePath(ExportTask task) throws ExportValidationException
    {
        // Checks run in this order: target presence, target kind, task validity, then file name.
        // So a clipboard target is reported before an invalid file.
        ImportDialog target = requireFileTarget(task);
        if (!(target instanceof FileTarget fileTarget))
        {
            throw new ExportValidationException(CLIPBOARD_TARGET_MESSAGE);
        }

        if (!task.isValidFile())
        {
            throw new ExportValidationException(INVALID_FILE_MESSAGE);
        }

        // getFileName strips directories, so /data/out/users.csv yields users.csv. A null path, or
        // a root path with no file name, counts as no file.
        Path fileName = fileTarget.filePath() == null ? null : fileTarget.filePath().getFileName();
        if (fileName == null)
        {
            throw new ExportValidationException(FILE_REQUIRED_MESSAGE);
        }

        // The placeholder test runs on the same bare name that is returned as the unit's file
        // path.
        checkPlaceholders(fileName.toString());
        return fileName.toString();
    }

    private static ImportDialog requireFileTarget(ExportTask task) throws ExportValidationException
    {
        TargetSettings target = task.target();
        ImportDialog dialog = target == null ? null : target.dialog();
        if (dialog == null)
        {
            throw new ExportValidationException(FILE_REQUIRED_MESSAGE);
        }

        return dialog;
    }

    private static void checkPlaceholders(String filePath) throws ExportValidationException
    {
        // Rejects the name if it contains the key of any PlaceholderToken value as a plain
        // substring.
        if (Arrays.stream(PlaceholderToken.values()).anyMatch(token -> filePath.contains(token.getKey())))
        {
            throw new ExportValidationException(PLACEHOLDER_MESSAGE);
        }
    }

    private ConnectionSettings resolveConnection(TaskPanelBase source) throws ExportValidationException
    {
        // A missing id means no source was chosen, which is reported separately from an id the
        // resolver can't map.
        UUID connectionKey = source.getConnectionId();
        if (connectionKey == null)
        {
            throw new ExportValidationException(CHOOSE_SOURCE_MESSAGE);
        }

        return connectionResolver.apply(connectionKey)
            .orElseThrow(() -> new ExportValidationException(UNMANAGED_CONNECTION_MESSAGE));
    }

    private static void checkMasking(ExportTask task) throws ExportValidationException
    {
        // Masking blocks the export only when it is enabled and at least one rule exists. Masking
        // that is enabled with no rules passes.
        if (task.maskingEnabled() && hasMaskingRules(task.maskingRules()))
        {
            throw new ExportValidationException(DATA_MASKING_MESSAGE);
        }
    }

    static boolean hasMaskingRules(TabState state)
    {
        // A null state or null rules count as having no rules.
        UndoableAction rules = state == null ? null : state.rules();
        return rules != null && rules.size() > 0;
    }

    private static void checkNotIncremental(ExportTask task) throws ExportValidationException
    {
        if (task.isIncremental())
        {
            throw new ExportValidationException(INCREMENTAL_EXPORT_MESSAGE);
        }
    }

    /**
     * Describes where 3T Lens stores an exported file.
     *
     * @param taskName Studio 3T task name, or null
     * @param fileName expected file name (e.g., {@code users.csv})
     * @return description of storage location
     */
    static String describeStorage(String taskName, String fileName)
    {
        // A null or blank task name drops the leading sentence. So describeStorage(null,
        // "users.csv") starts directly with the storage sentence naming users.csv.
        return (isBlank(taskName) ? "" : "From Studio 3T task '" + taskName + "'. ")
            + "3T Lens stores the export in its storage (local or S3) as " + fileName
            + " and replaces any file with that name.";
    }

    private static boolean isBlank(String text)
    {
        // Null-tolerant blank test: whitespace-only text also counts as blank.
        return text == null || text.isBlank();
    }
}
