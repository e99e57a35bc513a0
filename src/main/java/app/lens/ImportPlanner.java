package app.lens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import t3.flags.Flags;
import t3.utils.export.FileSource;
import t3.utils.export.ImportDialog;
import t3.utils.export.formatoptions.FormatOptions;
import t3.utils.export.importing.ConnectionInfo;
import t3.utils.export.importing.CsvSource;
import t3.utils.export.importing.ImportSource;
import t3.utils.export.importing.ImportTarget;
import t3.utils.export.importing.JsonSource;

/**
 * Validates imports and plans them as 3T Lens import tasks.
 */
public final class ImportPlanner {

	static final String clipboardSourceMessage =
		"Clipboard sources can't be saved on 3T Lens. Choose a file.";
	static final String noFileMessage =
		"3T Lens needs a file to import from. Choose a file.";
	static final String noConnectionMessage =
		"Choose a target connection before saving the import on 3T Lens.";
	static final String unmanagedConnectionMessage =
		"The target connection is not managed by Access Manager, so 3T Lens can't use it.";
	static final String dataMaskingMessage =
		"Data masking can't be applied by 3T Lens, so this import can't be saved there.";
	static final String unsupportedTypeMessage =
		"This type of import can't be saved on 3T Lens.";
	static final String noDatabaseMessage =
		"Choose a target database before saving the import on 3T Lens.";
	static final String emptyImportMessage = "There is nothing to import.";
	static final String singleCollectionMessage =
		"Select a single collection to save this archive import on 3T Lens.";

	private static final String collectionFlag = Flags.COLLECTION.getFlag();

	private final Function<UUID, Optional<ConnectionSettings>> connectionResolver;

	/**
	 * @param connectionResolver resolves a connection id to its Access Manager connection
	 *     settings
	 */
	public ImportPlanner(final Function<UUID, Optional<ConnectionSettings>> connectionResolver) {
		// Fails at construction rather than on the first lookup.
		this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
	}

	/**
	 * Resolves connections with {@link ConnectionLookup}.
	 */
	public ImportPlanner() {
		this(ConnectionLookup::findConnection);
	}

	/**
	 * Validates the import by planning it.
	 *
	 * @return the first blocking reason if the task cannot be saved for the given source
	 */
	public Optional errorMessage(final List sources) {

		// The task name only affects the planned tasks, which are discarded here; only the error
		// matters.
		final var result = planImport(sources, null);
		if (result instanceof ExportError err) {
			return Optional.of(err.message());
		}

		return Optional.empty();
	}

	/**
	 * Plans the matching 3T Lens import units for the import sources.
	 *
	 * @param sources the import sources
	 * @param studioTaskName the name of the Studio 3T task that defines the import, or
	 *     {@code null} if the import is not defined by a task
	 * @return the planned import or the blocking reason. Returns a {@link ExportError} if
	 *     there are no sources or one or more sources can't be planned.
	 */
	public ExportPlanResult planImport(final List sources, final String studioTaskName) {

		// Null and empty source lists get the same message.
		if (sources == null || sources.isEmpty()) {
			return new ExportError(emptyImportMessage);
		}

		final List drafts = new ArrayList<>();
		// Insertion order is kept and a warning shared by several sources is listed once.
		final Set warnings = new LinkedHashSet<>();

		// The first source that fails stops planning, and no partial plan is returned.
		try {
			for (final ImportSource source : (List<ImportSource>) sources) {
				final var draft = draftTask(source);
				drafts.add(draft.toTask(studioTaskName));
				warnings.addAll(draft.warnings());
			}
		} catch (final ConversionException e) {
			return new ExportError(e.getMessage());
		}

		// The warnings are copied into an unmodifiable list.
		return new ExportPlan(drafts, List.copyOf(warnings));
	}

	/**
	 * Plans a task that 3T Lens imports into a target collection.
	 */
	private TaskDraft draftTask(final ImportSource source) throws ConversionException {

		if (source instanceof final JsonSource json) {
			return draftFileTask(json, SaveFormat.JSON, json.getSource(), List.of());
		}
		if (source instanceof final CsvSource csv) {
			final var warnings = ImportOptionWarnings.csvWarnings(csv.getCsvOptions());
			return draftFileTask(csv, SaveFormat.CSV, csv.getSource(), warnings);
		}
		if (source instanceof final ConnectionInfo archive) {
			// The file is checked before the archive format, so a clipboard or missing file is
			// reported first. The path is resolved again in draftArchiveTask.
			sourcePath(archive.getSource());
			return draftArchiveTask(archive, archiveFormat(archive));
		}

		// This is reached for any other source type, including null.
		throw new ConversionException(unsupportedTypeMessage);
	}

	/**
	 * Plans a task that imports a collection file (JSON or CSV).
	 */
	private TaskDraft draftFileTask(
		final ImportSource source, final SaveFormat format, final ImportDialog dialog, final List warnings
	) throws ConversionException {

		// The order of checks decides which message the user sees: file, target and masking,
		// connection, then database.
		final var file = sourcePath(dialog);
		final var target = requireTarget(source);
		final var connection = managedConnection(target);
		final var database = requireText(target.getDatabase(), noDatabaseMessage);
		// A blank collection falls back to the file's base name, for example /data/users.json
		// gives users.
		final var collection = isBlank(target.getCollection()) ? baseName(file) : target.getCollection();
		final var insertion = target.getInsertionMode();

		// the warnings of the insertion mode come before the format's warnings
		final List taskWarnings = new ArrayList<>(ImportOptionWarnings.conflictActionWarnings(insertion));
		taskWarnings.addAll(warnings);

		return new TaskDraft(format, file, database, collection, connection,
			ImportOptionWarnings.dropsExistingCollection(insertion), taskWarnings);
	}

	/**
	 * Plans a task that imports a BSON archive for a single collection.
	 */
	private TaskDraft draftArchiveTask(
		final ConnectionInfo source, final FormatOptions options
	) throws ConversionException {

		final var file = sourcePath(source.getSource());
		final var target = requireTarget(source);
		final var connection = managedConnection(target);
		// The collection is checked before the database, so an archive without a single collection
		// reports that even if the database is missing.
		final var collection = requireText(singleCollectionName(options), singleCollectionMessage);
		final var database = requireText(options.getDatabase(), noDatabaseMessage);

		return new TaskDraft(SaveFormat.BSON, file, database, collection, connection,
			ImportOptionWarnings.hasDropOption(options), ImportOptionWarnings.restoreWarnings(options));
	}

	/**
	 * @return the single selected collection or {@code null} if the archive doesn't select
	 *     exactly one collection
	 */
	private static String singleCollectionName(final FormatOptions options) {

		// Counts the selections that carry the collection flag; zero, or two and more, give null.
		final var collectionCount = options.getSelections().stream()
			.filter(option -> collectionFlag.equals(option.flag()))
			.count();

		return (collectionCount == 1) ? options.getCollection() : null;
	}

	/**
	 * @return the format options of the archive
	 * @throws ConversionException if the source has no format options or is not an archive
	 *     import
	 */
	private static FormatOptions archiveFormat(final ConnectionInfo source) throws ConversionException {

		final var options = source.getFormatOptions();
		if (options == null || !options.isArchive()) {
			throw new ConversionException(unsupportedTypeMessage);
		}

		return options;
	}

	/**
	 * @throws ConversionException if the source doesn't use a file
	 */
	private static Path sourcePath(final ImportDialog dialog) throws ConversionException {

		// A missing dialog and a non-file dialog get different messages.
		if (dialog == null) {
			throw new ConversionException(noFileMessage);
		}
		if (!(dialog instanceof FileSource)) {
			throw new ConversionException(clipboardSourceMessage);
		}

		final var file = ((FileSource) dialog).getPath();
		if (file == null) {
			throw new ConversionException(noFileMessage);
		}
		// The path is made absolute; a relative path resolves against this process's working
		// directory.
		return file.toAbsolutePath();
	}

	/**
	 * @throws ConversionException if there is no target connection or data masking is used
	 */
	private static ImportTarget requireTarget(final ImportSource source) throws ConversionException {

		final var target = source.getTarget();
		if (target == null) {
			throw new ConversionException(noConnectionMessage);
		}
		if (hasDataMasking(target)) {
			throw new ConversionException(dataMaskingMessage);
		}

		return target;
	}

	/**
	 * @return {@code true} if the target applies data masking in Studio 3T
	 */
	private static boolean hasDataMasking(final ImportTarget target) {

		final var tabState = target.getTabState();
		final var undoable = (tabState == null) ? null : tabState.getUndoableAction();

		// Any pending change counts as masking; a missing tab state or action counts as none.
		return (undoable != null) && (undoable.getChangeCount() > 0);
	}

	/**
	 * @throws ConversionException if the target connection is missing or not managed by
	 *     Access Manager
	 */
	private ConnectionSettings managedConnection(final ImportTarget target) throws ConversionException {

		final var connectionId = target.getConnectionId();
		// A null id and an unknown id get different messages.
		if (connectionId == null) {
			throw new ConversionException(noConnectionMessage);
		}

		return connectionResolver.apply(connectionId)
			.orElseThrow(() -> new ConversionException(unmanagedConnectionMessage));
	}

	private static String requireText(final String value, final String missingReason) throws ConversionException {

		if (isBlank(value)) {
			throw new ConversionException(missingReason);
		}

		return value;
	}

	/**
	 * @return the description of the 3T Lens task. Names the Studio 3T task when the import
	 *     is defined by one and states that the task runs only if the 3T Lens server can
	 *     read the source file path.
	 */
	static String taskDescription(final String studioTaskName, final Path sourceFile) {
		// A blank task name leaves out the prefix, for example "Source file: /data/a.json. The
		// task runs only ...".
		return ((isBlank(studioTaskName)) ? "" : "From Studio 3T task '" + studioTaskName + "'. ") +
			"Source file: " + sourceFile + ". The task runs only if the 3T Lens server can read this path.";
	}

	/**
	 * @return the file name of the path or an empty string
	 */
	static String fileName(final Path file) {
		// getFileName is null for a root path such as "/", which gives "".
		return (file.getFileName() == null) ? "" : file.getFileName().toString();
	}

	/**
	 * @return the file name without the extension
	 */
	private static String baseName(final Path file) {

		final var fileName = fileName(file);
		final var dotIndex = fileName.lastIndexOf('.');

		// dotIndex > 0 keeps names with only a leading dot whole: ".env" stays ".env", while
		// "a.b.json" gives "a.b".
		return (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
	}

	private static boolean isBlank(final String value) {
		// Null and whitespace-only values both count as blank.
		return (value == null) || value.isBlank();
	}

}
