package app.lens;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds 3T Lens compare tasks from Data Compare &amp; Sync comparisons, or the
 * message that explains why they can't be saved.
 */
public final class EditorContext {

    static final String EMPTY_COMPARISON_MESSAGE =
            "Add at least one comparison before saving on 3T Lens.";

    static final String INCOMPLETE_COMPARISON_MESSAGE =
            "A comparison is incomplete. Open it, check its settings and try again.";

    static final String NO_FIELDS_MESSAGE =
            "Choose at least one field to compare before saving on 3T Lens.";

    /** Format string; takes the offending field name. */
    static final String NESTED_FIELD_MESSAGE =
            "3T Lens can't compare nested fields such as '%s'. Use top-level fields to save this comparison on 3T Lens.";

    static final String SOURCE_NOT_MANAGED_MESSAGE =
            "The source connection is not managed by Access Manager, so 3T Lens can't use it.";
    static final String TARGET_NOT_MANAGED_MESSAGE =
            "The target connection is not managed by Access Manager, so 3T Lens can't use it.";
    static final String SOURCE_MISSING_MESSAGE =
            "Choose a source database and collection for every comparison before saving on 3T Lens.";
    static final String TARGET_MISSING_MESSAGE =
            "Choose a target database and collection for every comparison before saving on 3T Lens.";

    /** Origin used when the comparisons don't belong to a named task. */
    static final String DEFAULT_ORIGIN = "From Studio 3T Data Compare & Sync.";

    /** Rejection messages for a source or target endpoint. */
    private static final ShellOwnership SOURCE_ERRORS = new ShellOwnership(
            SOURCE_NOT_MANAGED_MESSAGE,
            SOURCE_MISSING_MESSAGE
    );
    private static final ShellOwnership TARGET_ERRORS = new ShellOwnership(
            TARGET_NOT_MANAGED_MESSAGE,
            TARGET_MISSING_MESSAGE
    );

    private final Function connectionResolver;

    public EditorContext(final Function connectionResolver) {
        // Fails at construction, not at the first lookup.
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    /** Resolves connections through Access Manager. */
    public EditorContext() {
        this((Function<UUID, Optional>) ConnectionLookup::findConnection);
    }

    /**
     * @return the reason the task can't be saved, or empty when the comparisons are exportable
     */
    public Optional tryBuild(final List comparisons) {
        // only the message is needed here, so the plan is discarded
        final ExportPlanResult outcome = build(comparisons, null);
        if (outcome instanceof ExportError) {
            return Optional.of(((ExportError) outcome).getMessage());
        }
        return Optional.empty();
    }

    /** One unit per comparison. */
    public ExportPlanResult build(final List comparisons, final String t3JobName) {
        // A null or empty list is rejected before any tile is read. Otherwise there is one unit
        // per tile, in input order.
        if (comparisons == null || comparisons.isEmpty()) {
            return new ExportError(EMPTY_COMPARISON_MESSAGE);
        }

        final List units = new ArrayList<>();
        // The LinkedHashSet drops duplicate warnings from different tiles but keeps the order in
        // which they were first seen.
        final Set warnings = new LinkedHashSet<>();
        // fails fast on the first rejection
        try {
            // A null element reaches toComparison and is reported as incomplete. An element that
            // is not a HoverCanvas throws ClassCastException, which this catch does not handle.
            for (final HoverCanvas tile : (List<HoverCanvas>) comparisons) {
                units.add(toUnit(toComparison(tile), t3JobName));

                // Warnings are collected only after the tile's unit was built, so a rejected tile
                // adds none.
                warnings.addAll(CompareWarnings.warningsFor(tile));
            }
        } catch (final ExportRejectedException rejected) {
            // The first rejection ends the loop. Units and warnings already gathered are dropped.
            return new ExportError(rejected.getMessage());
        }
        return new ExportPlan(units, List.copyOf(warnings));
    }

    /**
     * A comparison that is incomplete or unsupported will not export.
     */
    private ContextOwner toComparison(final HoverCanvas tile) throws ExportRejectedException {
        // The checks run in a fixed order: completeness, then source, then target, then fields. A
        // tile with several problems reports only the first one.
        if (isIncomplete(tile)) {
            throw new ExportRejectedException(INCOMPLETE_COMPARISON_MESSAGE);
        }

        // The two endpoints are checked separately so that each error names the side that failed.
        final CollectionTarget source = resolveEndpoint(tile.getSource(), SOURCE_ERRORS);
        final CollectionTarget target = resolveEndpoint(tile.getTarget(), TARGET_ERRORS);

        final ContextItem options = CompareOptionsMapper.toLensOptions(tile.getOptions());
        validateFields(options);

        return new ContextOwner(source, target, options);
    }

    /** Rejects field selections that 3T Lens can't compare. */
    private static void validateFields(final ContextItem options) throws ExportRejectedException {
        // A list of chosen fields that is present but empty counts as no fields chosen. An ignore
        // list, even an empty one, compares every field it does not name.
        if (options.comparisonFields() != null && options.comparisonFields().isEmpty()) {
            throw new ExportRejectedException(NO_FIELDS_MESSAGE);
        }

        // Any name containing '.' is nested. Chosen fields are searched before ignored ones, and
        // only the first match is reported; for example, 'address.city'.
        final Optional nestedField = Stream
                .concat(
                        options.getFields().stream(),
                        options.getIgnoredFields() == null
                                ? Stream.empty()
                                : options.getIgnoredFields().stream()
                )
                .filter(field -> field.contains("."))
                .findFirst();
        if (nestedField.isPresent()) {
            throw new ExportRejectedException(NESTED_FIELD_MESSAGE.formatted(nestedField.get()));
        }
    }

    private static boolean isIncomplete(final HoverCanvas tile) {
        return tile == null
                || tile.getOptions() == null
                || tile.getSource() == null
                || tile.getTarget() == null;
    }

    /**
     * Only connections known to Access Manager with a database and collection chosen can be used.
     */
    private CollectionTarget resolveEndpoint(final Endpoint endpoint, final ShellOwnership errors)
            throws ExportRejectedException {
        // The connection is checked before the database and collection. An endpoint with no
        // connection and no collection reports the unmanaged message.
        if (endpoint.getConnectionId() == null) {
            throw new ExportRejectedException(errors.getUnmanagedMessage());
        }

        // An empty Optional from the resolver means the connection isn't managed.
        final ConnectionSettings connection = ((Optional<ConnectionSettings>) connectionResolver
                .apply(endpoint.getConnectionId()))
                .orElseThrow(() -> new ExportRejectedException(errors.getUnmanagedMessage()));

        // A null, empty or whitespace-only database or collection counts as missing.
        if (StringUtils.isAnyBlank(endpoint.database(), endpoint.collection())) {
            throw new ExportRejectedException(errors.getMissingMessage());
        }

        // The connection id comes from the resolved settings, not from the endpoint.
        return new CollectionTarget(connection.connectionId(), endpoint.database(), endpoint.collection());
    }

    private static BsonExportTask toUnit(final ContextOwner comparison, final String t3JobName) {
        // For example, shop.orders compared with shop.orders_copy becomes "Compare shop.orders →
        // shop.orders_copy".
        final String name = "Compare "
                + comparison.getSource().database() + '.' + comparison.getSource().collection()
                + " \u2192 "
                + comparison.getTarget().database() + '.' + comparison.getTarget().collection();
        final String origin = origin(t3JobName);

        return new BsonExportTask(
                name,
                origin,
                comparison.getSource(),
                comparison.getTarget(),
                comparison.getOptions()
        );
    }

    static String origin(final String t3JobName) {
        // A null or blank job name falls back to DEFAULT_ORIGIN. Otherwise the name is quoted, as
        // in "From Studio 3T task 'Nightly'."
        return StringUtils.isBlank(t3JobName)
                ? DEFAULT_ORIGIN
                : "From Studio 3T task '" + t3JobName + "'.";
    }
}
