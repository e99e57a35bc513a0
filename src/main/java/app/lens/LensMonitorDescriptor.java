/*
 * Supplies feedback after tasks are sent to 3T Lens: the category "import", file warnings only
 * when FileWarnings flags the plan, and a success note listing the sources the server must read.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Describes tasks sent to 3T Lens for monitoring.
 */
public final class LensMonitorDescriptor implements SendFeedback {

    @Override
    public String getCategory() {
        return "import";
    }

    @Override
    public Optional describeWarnings(final ExportPlan plan) {
        return FileWarnings.needsFileNote(plan)
                ? Optional.of(FileWarnings.fileWarnings(plan))
                : Optional.empty();
    }

    @Override
    public String successNote(final List conversions) {
        return (conversions.size() == 1
                ? "Monitor it in 3T Lens. It runs"
                : "Monitor them in 3T Lens. They run")
                + " only if the 3T Lens server can read:"
                + formatTargets(conversions);
    }

    private static String formatTargets(final List conversions) {
        final List labels = conversions.stream().map(CollectionImportTask::toLabel).distinct().toList();
        // A single distinct label stays on the colon's line after a space. Two or more labels each
        // start a new line.
        return (labels.size() == 1 ? " " : "\n") + String.join("\n", labels);
    }
}
