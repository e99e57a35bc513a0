package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Builds the user-facing texts that describe how 3T Lens stores sent exports.
 */
public final class ExportWarnings implements SendFeedback {

	/**
	 * Shared by all calls; it holds only constant texts.
	 */
	private static final WarningBuilder exportWarningBuilder = new WarningBuilder("export unit", "Some settings of this export are not applied by 3T Lens:");

	private static final String exportStorageNote =
		"3T Lens stores the exports in its storage under these names and replaces any files with the same names:";
	private static final String sameNameNote = "Tasks with the same file name replace each other's file.";

	@Override
	public String getCategory() {
		return "export";
	}

	/**
	 * @return the warnings of the exports about storage and unapplied settings
	 */
	@Override
	public Optional describeWarnings(final ExportPlan plan) {

		final var taskCount = plan.tasks().size();
		final var messages = exportWarningBuilder.headerLines(taskCount, plan.warnings());
		// Names are deduplicated, so two tasks writing the same file give a single name here.
		messages.add(storageMessage(taskCount, distinctFileNames(plan.tasks())));

		return Optional.of(WarningBuilder.joinLines(messages));
	}

	/**
	 * @return the note for the success message. Is customized to the number of exports
	 *     and their storage names.
	 */
	@Override
	public String successNote(final List tasks) {

		final var names = distinctFileNames(tasks);
		// Only exactly one task gets the singular text; zero or several tasks get the plural.
		final var prefix = (tasks.size() == 1 ? "Monitor it in 3T Lens. It stores the export as:" : "Monitor them in 3T Lens. They store the exports as:");

		return prefix + formatNames(names);
	}

	private static String storageMessage(final int tasksCount, final List names) {

		final var message = (names.size() == 1) ?
			"3T Lens stores the export in its storage as " + names.get(0) + " and replaces any file with that name." :
			exportStorageNote + formatNames(names);

		// Example: three tasks with two distinct names means two tasks share a file, so the
		// same-name note is added.
		return (tasksCount > names.size()) ? message + "\n" + sameNameNote : message;
	}

	/**
	 * @return the names prefixed with a single space or newline (based on the number of
	 *     names) and separated by a newline.
	 */
	private static String formatNames(final List names) {
		// One name follows the text after a space; several names each start on a new line.
		return ((names.size() == 1) ? " " : "\n") + String.join("\n", names);
	}

	/**
	 * @return the names the exports will be stored under, distinct and in the given order.
	 */
	private static List distinctFileNames(final List tasks) {
		// Every element must be a CsvExportTask, or the mapping throws ClassCastException.
		return ((List<CsvExportTask>) tasks).stream().map(CsvExportTask::fileName).distinct().toList();
	}

}
