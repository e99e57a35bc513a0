package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Wording specific to one kind of task sent to 3T Lens: settings notes, success note and task kind.
 */
public interface SendFeedback
{
    /** The task kind named in messages, e.g. {@code "comparison"}. */
    String getCategory();

    /** The settings this flow cannot honor, already rendered, or empty when nothing is dropped. */
    Optional<String> describeWarnings(ExportPlan plan);

    /** The trailing sentence(s) of the success message, e.g. how to monitor the task. */
    String successNote(List<Unit> sent);
}
