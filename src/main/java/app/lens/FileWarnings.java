package app.lens;

/**
 * The warning texts of imports whose source files 3T Lens reads.
 */
final class FileWarnings {

	private static final String singleFileNote =
		"The task runs only if the 3T Lens server can read the source file at the same path as on this computer.";
	private static final String multiFileNote =
		"The tasks run only if the 3T Lens server can read the source files at the same paths as on this computer.";

	private static final WarningBuilder fileWarningBuilder = new WarningBuilder("file", "Some settings of this import are not applied by 3T Lens:");

	private FileWarnings() {
		// prevents instantiation
	}

	/**
	 * @return {@code true} if the plan has more than one task or has warnings
	 */
	static boolean needsFileNote(final ExportPlan plan) {
		// A single task without warnings needs no note; this also returns false when there are no
		// tasks.
		return plan.tasks().size() > 1 || !plan.warnings().isEmpty();
	}

	/**
	 * @return the warnings of the plan, followed by the note on the source file paths
	 */
	static String fileWarnings(final ExportPlan plan) {

		final var taskCount = plan.tasks().size();
		final var lines = fileWarningBuilder.headerLines(taskCount, plan.warnings());
		// The path note always comes last and is chosen by task count.
		lines.add(taskCount > 1 ? multiFileNote : singleFileNote);

		return WarningBuilder.joinLines(lines);
	}

}
