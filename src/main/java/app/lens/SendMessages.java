package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the message shown after sending tasks to 3T Lens.
 */
public final class SendMessages
{
    private static final String DEFAULT_REASON = "No reason was given";
    private static final String NO_TASKS_MESSAGE = "No tasks to send.";

    private SendMessages()
    {
    }

    /**
     * Builds the message saying that a task wasn't sent to 3T Lens.
     *
     * @param taskType the task kind, e.g. {@code "comparison"}
     * @return a complete statement that the task was not sent
     */
    public static String notSentMessage(String taskType)
    {
        return "The " + taskType + " wasn't sent to 3T Lens. See the "
            + "Studio 3T log for details.";
    }

    /**
     * @param units the units that were sent, one for each task
     * @param results the outcomes 3T Lens reported, one for each unit
     * @return true when there are units to send and every one of them was sent successfully
     */
    public static boolean allSucceeded(List<Unit> units, List<SendResult> results)
    {
        List<Unit> sent = nonNullList(units);
        List<SendResult> outcomes = nonNullList(results);
        // A count mismatch counts as not all succeeded, even when every reported result is a
        // success.
        if (sent.isEmpty() || outcomes.size() != sent.size())
        {
            return false;
        }

        return outcomes.stream().allMatch(SendSuccess.class::isInstance);
    }

    /**
     * Builds the message that says how sending the units to 3T Lens turned out.
     *
     * @param product the destination named in the message
     * @param units what was sent, one unit for each task
     * @param results the outcome for each task, lined up with {@code units}
     * @param feedback settings notes and wording specific to the kind of task sent
     * @return the message to show to the user
     */
    public static String buildSendMessage(String product, List<Unit> units, List<SendResult> results,
        SendFeedback feedback)
    {
        List<Unit> sent = nonNullList(units);
        List<SendResult> outcomes = nonNullList(results);
        if (sent.isEmpty())
        {
            return NO_TASKS_MESSAGE;
        }

        if (allSucceeded(sent, outcomes))
        {
            return successMessage(product, sent, feedback);
        }

        // With no successes, the first error is reported. Otherwise the partial message lists what
        // failed and what was never reported.
        return countSucceeded(outcomes) == 0
            ? failureMessage(sent.size(), outcomes) : partialMessage(product, sent, outcomes, feedback.getCategory());
    }

    private static String successMessage(String product, List<Unit> sent, SendFeedback feedback)
    {
        int count = sent.size();
        // One task gives "1 task was sent to <product>."; three give "3 tasks were sent to
        // <product>.".
        String subject = (count == 1 ? "1 task was" : count + " tasks were") + " sent to " + product + ".";
        return subject + "\n\n" + feedback.successNote(sent);
    }

    private static String failureMessage(int taskCount, List<SendResult> results)
    {
        String verb = taskCount == 1 ? "Sending the task" : "Sending the tasks";
        // With no SendFailure among the results, the default reason is used.
        String reason = firstErrorReason(results).orElse(DEFAULT_REASON);
        return verb + " to 3T Lens failed: " + ensureSentence(reason);
    }

    private static String partialMessage(String product, List<Unit> units, List<SendResult> results,
        String category)
    {
        int succeeded = countSucceeded(results);
        String verb = succeeded == 1 ? "was" : "were";
        var parts = new ArrayList<String>();
        parts.add(succeeded + " of " + units.size() + " tasks " + verb + " sent to "
            + product + ".");
        firstFailureMessage(units, results).ifPresent(parts::add);
        notSentList(units, results).ifPresent(parts::add);
        // This is always added, because a partial result means at least one task was sent and
        // resending would repeat it.
        parts.add(duplicateWarning(succeeded, category));
        return String.join(" ", parts);
    }

    private static String duplicateWarning(int succeeded, String category)
    {
        String taskRef = succeeded == 1
            ? "a duplicate of the task that was" : "duplicates of the tasks that were";
        return "Sending the " + category + " again also creates " + taskRef
            + " already sent.";
    }

    private static java.util.Optional<String> firstFailureMessage(List<Unit> units,
        List<SendResult> results)
    {
        // Results are matched to units by position. Only the range where both lists have entries
        // is scanned.
        int count = Math.min(units.size(), results.size());
        for (int i = 0; i < count; i++)
        {
            SendResult result = results.get(i);
            if (result instanceof SendFailure failure)
            {
                String code = units.get(i).code();
                return java.util.Optional.of("'" + code + "' failed: " + ensureSentence(failure.reason()));
            }
        }

        return java.util.Optional.empty();
    }

    private static java.util.Optional<String> notSentList(List<Unit> units, List<SendResult> results)
    {
        // Units with no matching result are listed as not sent. With 3 units and 1 result, the
        // second and third are listed.
        List<String> codes = units.subList(Math.min(units.size(), results.size()), units.size()).stream()
            .map(unit -> "'" + unit.code() + "'")
            .toList();
        if (codes.isEmpty())
        {
            return java.util.Optional.empty();
        }

        return java.util.Optional.of("Not sent: " + String.join(", ", codes) + ".");
    }

    private static java.util.Optional<String> firstErrorReason(List<SendResult> results)
    {
        return results.stream()
            .filter(SendFailure.class::isInstance).map(SendFailure.class::cast)
            .map(SendFailure::reason)
            .findFirst();
    }

    private static int countSucceeded(List<SendResult> results)
    {
        return (int) results.stream().filter(SendSuccess.class::isInstance).count();
    }

    private static String ensureSentence(String reason)
    {
        // The reason is stripped first, and a blank one becomes the default reason. A period is
        // added unless it already ends in ".", "!" or "?": "timeout" becomes "timeout.".
        String text = StringUtils.defaultIfBlank(StringUtils.strip(reason), DEFAULT_REASON);
        return StringUtils.endsWithAny(text, ".", "!", "?") ? text : text + ".";
    }

    private static List nonNullList(List check)
    {
        // A null list is treated as an empty one.
        return check == null ? List.of() : check;
    }
}
