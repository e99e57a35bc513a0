/*
 * Checks a list of export units and turns each into a planned copy task for the copy service, or
 * returns one message saying why the list can't be saved there. plan first confirms that every
 * unit is a copy. It then builds each unit's plan in order and stops at the first
 * ExportValidationException, which it catches and returns as an ExportError. When there is more
 * than one unit, the message is prefixed with the unit's position. Soft problems are not errors:
 * they become warnings, gathered across all units without duplicates. findError runs plan and
 * keeps only the error text.
 */
package app.lens;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import t3.utils.export.InsertionMode;
import t3.utils.export.source.AggregationSource;
import t3.utils.export.source.ExportFeatureGroup;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.FindQuerySource;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.target.ExportCollectionTarget;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.target.ExportTargetHolder;
import t3.utils.export.unit.CopyExportUnit;
import t3.utils.export.unit.ExportUnit;

/// Plans the export units of a copy to Syncdeck. A Syncdeck task copies one collection, or the documents of
/// one find query, to another collection on the same connection. Units that a task can't run are rejected
/// with the reason.
public final class CopyExportPlanner {

    /**
     * These texts become the ExportValidationException message and so the ExportError text,
     * prefixed with the unit number when several units are planned.
     */
    static final String separateExportsMessage =
            "File exports and copies to collections are saved on Syncdeck separately. "
                    + "Put them in separate export tasks.";
    static final String onePerTaskMessage =
            "Syncdeck copies one collection per task. Copy a single collection to save it on Syncdeck.";
    static final String aggregationMessage =
            "Aggregation results can't be copied by Syncdeck. Copy a collection.";
    static final String sourceTypeMessage =
            "Syncdeck can only copy a collection or the documents of a find query. Choose one of those as the source.";
    static final String skipMessage =
            "Syncdeck can't skip documents, so this query copy can't be saved there. Remove the skip.";
    static final String limitMessage =
            "Syncdeck can't limit the documents, so this query copy can't be saved there. Remove the limit.";
    static final String collationMessage =
            "Syncdeck can't apply a collation, so this query copy can't be saved there. Remove the collation.";
    static final String sortNotAppliedMessage =
            "The sort isn't applied; Syncdeck inserts the documents in natural order";
    static final String sourceMissingMessage =
            "Choose a source database and collection before saving the copy on Syncdeck.";
    static final String sourceConnectionMissingMessage =
            "Choose a source connection before saving the copy on Syncdeck.";
    static final String maskingMessage =
            "Data masking can't be applied by Syncdeck, so this copy can't be saved there.";
    static final String incrementalMessage =
            "Incremental copies can't be saved on Syncdeck, because the Syncdeck task copies all documents on every run.";
    static final String targetMissingMessage =
            "Choose a target database and collection before saving the copy on Syncdeck.";
    static final String sameConnectionMessage =
            "Syncdeck copies within one connection. Choose a target collection on the source connection.";
    static final String sameCollectionMessage =
            "The target is the source collection. Choose another target collection.";
    static final String dropTargetMessage =
            "Syncdeck can't drop or clear the target collection before copying. "
                    + "Choose 'Abort if _id already exists'.";
    static final String keepIdMessage =
            "Syncdeck keeps the _id of the copied documents. Choose 'Abort if _id already exists'.";

    // Resolves a connection id to the connection settings saved by Access Manager.
    private final Function<UUID, Optional<ConnectionSettings>> connectionResolver;

    /**
     * A null resolver fails here at construction with a NullPointerException naming the parameter,
     * rather than later during planning.
     */
    public CopyExportPlanner(Function<UUID, Optional<ConnectionSettings>> connectionResolver) {
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    /**
     * Uses ConnectionLookup::findConnection as the resolver.
     */
    public CopyExportPlanner() {
        this(ConnectionLookup::findConnection);
    }

    /// The reason an export job cannot be saved on Syncdeck, or empty when it can be saved there.
    public Optional<String> findError(List<ExportUnit> units) {
        // Plans with a null source connection id; only whether an ExportError comes back matters,
        // so the planned units are thrown away.
        ExportPlanResult result = plan(units, null);
        if (result instanceof ExportError) {
            return Optional.of(((ExportError) result).getMessage());
        }
        return Optional.empty();
    }

    /// Plans [units] into Syncdeck tasks, or returns the reason they can't be saved there.
    public ExportPlanResult plan(List<ExportUnit> units, String sourceConnectionId) {
        // A null or empty list is rejected before any unit check, without a unit prefix.
        if (units == null || units.isEmpty()) {
            return new ExportError("There is nothing to export.");
        }
        List<PlannedExportUnit> plannedUnits = new ArrayList<>();
        // A LinkedHashSet keeps the first-seen order and drops repeats, so two units that both
        // have a sort give one sort warning, not two.
        Set<String> warnings = new LinkedHashSet<>();
        try {
            checkExportUnits(units);
            // The first unit that fails ends planning; later units are not checked.
            for (int i = 0; i < units.size(); i++) {
                ExportUnitPlan unitPlan = planUnit(units, i);
                // The connection id is passed through unchanged and may be null when the call
                // comes from findError.
                plannedUnits.add(unitPlan.toUnit(sourceConnectionId));
                warnings.addAll(unitPlan.getWarnings());
            }
        } catch (ExportValidationException e) {
            return new ExportError(e.getMessage());
        }
        // List.copyOf gives an unmodifiable list of the warnings.
        return new ExportPlan(plannedUnits, List.copyOf(warnings));
    }

    /**
     * Because this pass runs first, mixing wins over per-unit errors: for units [copy with blank
     * source, file export], the result is "Export unit #2: ..." with the separate-exports text,
     * not unit 1's source message.
     */
    private static void checkExportUnits(List<ExportUnit> units) throws ExportValidationException {
        // All units are checked before any copy is planned.
        for (int i = 0; i < units.size(); i++) {
            if (!(units.get(i) instanceof CopyExportUnit)) {
                throw unitError(units, i, separateExportsMessage);
            }
        }
    }

    /**
     * Re-throws any unit failure through unitError so that the message gains the unit's position.
     */
    private ExportUnitPlan planUnit(List<ExportUnit> units, int index) throws ExportValidationException {
        try {
            return buildUnitPlan(units.get(index));
        } catch (ExportValidationException e) {
            throw unitError(units, index, e.getMessage());
        }
    }

    private static ExportValidationException unitError(List<ExportUnit> units, int index, String message) {
        // The index is zero-based and the label is one-based: index 1 of three units gives "Export
        // unit #2: "; a single unit gets no prefix.
        String prefix = units.size() == 1 ? "" : "Export unit #" + (index + 1) + ": ";
        return new ExportValidationException(prefix + message);
    }

    /**
     * The order matters for later checks: resolveSource guarantees non-blank source names, and
     * resolveConnection guarantees a non-null source connection id. checkSameConnection and
     * checkDifferentCollection call equals on those values.
     */
    private ExportUnitPlan buildUnitPlan(ExportUnit unit) throws ExportValidationException {
        if (!(unit instanceof CopyExportUnit copy)) {
            throw new ExportValidationException(separateExportsMessage);
        }
        ExportFeatureGroup source = resolveSource(copy);
        checkMasking(copy);
        checkIncremental(copy);
        ConnectionSettings connection = resolveConnection(source);
        ExportTarget target = resolveTarget(copy);
        checkSameConnection(source, target);
        checkDifferentCollection(source, target);
        List<String> warnings = new ArrayList<>();
        // Only find-query sources carry a query and projection; a TaskPanelBase source copies the
        // whole collection with QueryParts.EMPTY.
        QueryParts queryParts = source instanceof FindQuerySource findSource
                ? buildQueryParts(findSource, warnings)
                : QueryParts.EMPTY;
        // The write mode is checked last. ABORT adds nothing, and the other accepted modes add one
        // warning.
        resolveWriteMode(copy.getInsertionMode()).ifPresent(warnings::add);
        return new ExportUnitPlan(connection, source, target, queryParts, warnings);
    }

    private static ExportFeatureGroup resolveSource(ExportUnit unit) throws ExportValidationException {
        // The source is one named collection or the documents of a find query.
        ExportSource source = unit.getSource();
        if (source instanceof TaskPanelBase task) {
            return requireSourceNamed(task);
        }

        if (source instanceof FindQuerySource query) {
            return requireSourceNamed(query);
        }

        // Reached for null sources and for any type other than a named collection or find query;
        // sourceRejection picks the message.
        throw new ExportValidationException(sourceRejection(source));
    }

    private static ExportFeatureGroup requireSourceNamed(ExportFeatureGroup source)
            throws ExportValidationException {
        // Both database and collection must be non-blank, so a whitespace-only collection name
        // counts as missing.
        if (isBlank(source.getDatabase()) || isBlank(source.getCollection())) {
            throw new ExportValidationException(sourceMissingMessage);
        }
        return source;
    }

    private static String sourceRejection(ExportSource source) {
        if (source == null) {
            return sourceMissingMessage;
        }
        if (source instanceof AggregationSource) {
            return aggregationMessage;
        }
        // Sources that span several collections get the one-per-task text; any other unknown type
        // gets the general source-type text.
        return ExportPlanner.isMultiCollectionSource(source)
                ? onePerTaskMessage
                : sourceTypeMessage;
    }

    private static void checkMasking(ExportUnit unit) throws ExportValidationException {
        // Masking blocks the copy only when it is switched on and there are rules; switched on
        // with no rules passes.
        if (unit.usesMasking() && ExportPlanner.hasMaskingRules(unit.getMaskingRules())) {
            throw new ExportValidationException(maskingMessage);
        }
    }

    private static void checkIncremental(ExportUnit unit) throws ExportValidationException {
        if (unit.isIncremental()) {
            throw new ExportValidationException(incrementalMessage);
        }
    }

    private static QueryParts buildQueryParts(FindQuerySource source, List<String> warnings)
            throws ExportValidationException {
        // Only positive values count as a skip or limit, so 0 means none and passes.
        if (source.getSkip() > 0) {
            throw new ExportValidationException(skipMessage);
        }
        if (source.getLimit() > 0) {
            throw new ExportValidationException(limitMessage);
        }
        // A collation is a hard error, while a sort only adds a warning, because the documents are
        // still copied, just in natural order.
        if (!FilterParser.isBlankFilter(source.getCollation())) {
            throw new ExportValidationException(collationMessage);
        }
        if (!FilterParser.isBlankFilter(source.getSort())) {
            warnings.add(sortNotAppliedMessage);
        }
        // The query and projection are converted separately, and either may come back null when
        // the parser yields no text.
        return new QueryParts(convertQuery(source.getQuery(), SelectionKind.QUERY),
                convertQuery(source.getProjection(), SelectionKind.PROJECTION));
    }

    private static String convertQuery(String text, SelectionKind kind) throws ExportValidationException {
        // ConversionError stops the plan with the parser's message, ConvertedText supplies the
        // text, and any other outcome gives null.
        LensSaveOutcome outcome = FilterParser.parse(text, kind);
        if (outcome instanceof ConversionError) {
            throw new ExportValidationException(((ConversionError) outcome).getMessage());
        }

        return outcome instanceof ConvertedText ? ((ConvertedText) outcome).getText() : null;
    }

    private ConnectionSettings resolveConnection(ExportFeatureGroup source)
            throws ExportValidationException {
        UUID connectionId = source.getConnectionId();
        if (connectionId == null) {
            throw new ExportValidationException(sourceConnectionMissingMessage);
        }

        // An id that the resolver can't find is an error, so only connections the resolver knows
        // can be planned.
        return connectionResolver.apply(connectionId).orElseThrow(() -> new ExportValidationException(
                "The source connection is not managed by Access Manager, so Syncdeck can't use it."));
    }

    private static ExportTarget resolveTarget(ExportUnit unit) throws ExportValidationException {
        ExportTargetHolder holder = unit.getTargetHolder();
        // A missing holder and a holder with no collection target both end in
        // targetMissingMessage.
        ExportCollectionTarget target = holder == null ? null : holder.getCollectionTarget();
        if (!isValidTarget(target)) {
            throw new ExportValidationException(targetMissingMessage);
        }
        return target;
    }

    private static boolean isValidTarget(ExportTarget target) {
        return target != null && !isBlank(target.getDatabase()) && !isBlank(target.getCollection());
    }

    private static void checkSameConnection(ExportFeatureGroup source, ExportTarget target)
            throws ExportValidationException {
        // The source id is known to be non-null here; a null target connection id simply fails the
        // comparison and gives sameConnectionMessage.
        if (!source.getConnectionId().equals(target.getConnectionId())) {
            throw new ExportValidationException(sameConnectionMessage);
        }
    }

    private static void checkDifferentCollection(ExportFeatureGroup source, ExportTarget target)
            throws ExportValidationException {
        // Both database and collection must match to be rejected, so the same collection name in
        // another database is allowed.
        if (source.getDatabase().equals(target.getDatabase()) && source.getCollection().equals(target.getCollection())) {
            throw new ExportValidationException(sameCollectionMessage);
        }
    }

    private static Optional<String> resolveWriteMode(InsertionMode mode) throws ExportValidationException {
        // A missing mode is treated as OVERWRITE_EXISTING, so it yields the "isn't applied"
        // warning rather than passing silently.
        InsertionMode effective = mode == null ? InsertionMode.OVERWRITE_EXISTING : mode;
        return switch (effective) {
            case ABORT -> Optional.empty();
            case DROP_EXISTING_COLLECTION, CLEAR_EXISTING_COLLECTION -> throw new ExportValidationException(dropTargetMessage);
            case ALWAYS_INSERT_WITH_NEW_ID -> throw new ExportValidationException(keepIdMessage);
            // These modes are accepted but not honoured; the warning quotes the mode's long
            // description, followed by the note that copying stops at the first existing _id.
            case OVERWRITE_EXISTING, SKIP, INSERT_WITH_NEW_ID_ON_CLASH -> {
                String requested = "'" + effective.toLongDescription() + "'";
                yield Optional.of(requested
                        + " isn't applied; Syncdeck stops at the first document whose _id already exists in the target");
            }
        };
    }

    /**
     * Whitespace-only strings count as blank, as well as null and empty.
     */
    static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
