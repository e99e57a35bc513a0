/*
 * Builds the user-facing texts for copy tasks. describeWarnings puts the planner's warnings under
 * a shared header, then adds a sentence naming the target collections with notes on how reruns
 * stop, then a note on field order and memory. successNote lists the targets after saving. Targets
 * are compared as "database.collection" strings, so repeats appear once and mark tasks that share
 * a target.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

/// Texts around a Syncdeck copy task: the settings a copy does not have, and the success note.
public final class CopyTaskDescriber implements SendFeedback {

    private static final WarningBuilder copySettingsHeader = new WarningBuilder(
            "export unit",
            "Some settings of this copy are not applied by Syncdeck:");

    private static final String stopAtFirstClashMessage = "It stops at the first document whose _id already exists there and keeps the documents copied before it, so running the task again fails until the target is emptied.";
    private static final String taskStopMessage = "Each task stops at the first document whose _id already exists in its target and keeps the documents copied before it, so running a task again fails until its target is emptied.";
    private static final String sharedTargetMessage = "Tasks with the same target also stop at documents another of them has already copied there.";
    private static final String missingIdProjectionMessage = "A projection that leaves out _id gives the copied documents new _ids, so each run of such a task adds the documents again instead of stopping.";
    private static final String missingIdMessage = "The projection leaves out _id, so the copied documents get new _ids and each run adds them again.";
    private static final String orderAndMemoryMessage = "Syncdeck doesn't keep the order of fields in the copied documents, and it loads all matching documents into memory, so very large copies can fail.";

    @Override
    public String getCategory() {
        return "copy";
    }

    @Override
    public Optional<String> describeWarnings(ExportPlan plan) {
        // The header builder gets the task count along with the planner's warnings, and the two
        // target notes are appended after them.
        List<String> warnings = copySettingsHeader.warningsFor(plan.tasks().size(), plan.warnings());
        warnings.add(targetsSentence(plan.tasks()));
        warnings.add(orderAndMemoryMessage);

        return Optional.of(WarningBuilder.format(warnings));
    }

    @Override
    public String successNote(List targets) {
        // The opening switches between singular and plural on the raw list size, before duplicate
        // targets are merged.
        String count = targets.size() == 1 ? "Monitor it in Syncdeck. It copies to:" : "Monitor them in Syncdeck. They copy to:";

        return count + joinTargets(distinctTargets(targets));
    }

    private static String targetsSentence(List<PlannedExportUnit> targets) {
        List<String> distinct = distinctTargets(targets);
        // Three tasks to a.b, a.b and a.c give two distinct targets, so shared is true.
        boolean shared = targets.size() > distinct.size();
        // A single target is named inline in the sentence; several are listed on their own lines.
        String heading = distinct.size() == 1
                ? "Syncdeck adds the documents to " + distinct.get(0) + ". "
                : "Syncdeck adds the documents to these collections:" + joinTargets(distinct) + "\n";

        return heading + notesFor(targets, shared);
    }

    private static String notesFor(List<PlannedExportUnit> targets, boolean sharedTarget) {
        // Counts the tasks whose projection leaves out _id, since those get new _ids and never
        // stop at a clash.
        long missingId = targets.stream().filter(JsonExportTask::leavesOutId).count();
        if (missingId == targets.size()) {
            // Every task leaves out _id, so none of the notes on stopping applies.
            return missingIdMessage;
        }

        // When at least one task keeps _id, the stop note applies, worded for one task or many.
        String notes = targets.size() == 1 ? stopAtFirstClashMessage : taskStopMessage;
        if (sharedTarget) {
            notes = notes + "\n" + sharedTargetMessage;
        }

        // Mixed cases add the projection note: with two tasks of which one leaves out _id, the
        // result is the many-task stop note plus missingIdProjectionMessage.
        return missingId == 0 ? notes : notes + "\n" + missingIdProjectionMessage;
    }

    private static String joinTargets(List<String> distinct) {
        // One target follows after a space; several start on a new line, one per line.
        return (distinct.size() == 1 ? " " : "\n") + String.join("\n", distinct);
    }

    private static List<String> distinctTargets(List<PlannedExportUnit> targets) {
        // distinct keeps the first occurrence order, so targets are listed in task order.
        return targets.stream()
                .map(target -> target.getDatabase() + "." + target.getCollection())
                .distinct().toList();
    }
}
