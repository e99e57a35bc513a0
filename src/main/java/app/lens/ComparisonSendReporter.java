/*
 * Supplies comparison-specific wording for the send flow. It gives a fixed category string, the
 * plan's warnings rendered under a heading through WarningBuilder, and a success note. The note's
 * first sentence agrees in number with the sent list and is followed by the background-task
 * credential note.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Send feedback for comparison tasks: unsupported compare settings and the background-task
 * credential note.
 */
public final class ComparisonSendReporter implements SendFeedback
{
    private static final WarningBuilder COMPARISON_SETTINGS_NOTE =
        new WarningBuilder("comparison", "Some comparison settings are not applied by "
            + "3T Lens:");

    private static final String BACKGROUND_CREDENTIAL_NOTE =
        " 3T Lens runs compare tasks with your background-task credential, so "
            + "background tasks must be enabled for your account in 3T Lens.";

    @Override
    public String getCategory()
    {
        return "comparison";
    }

    @Override
    public Optional<String> describeWarnings(ExportPlan plan)
    {
        List<String> warnings = COMPARISON_SETTINGS_NOTE.build(plan.tasks().size(), plan.warnings());
        // An empty warning list yields Optional.empty(), so no settings text is shown.
        return warnings.isEmpty() ? Optional.empty() : Optional.of(WarningBuilder.format(warnings));
    }

    @Override
    public String successNote(List sent)
    {
        String outcome = sent.size() == 1
            ? "Monitor it in 3T Lens." : "Monitor them in 3T Lens.";
        // The credential note starts with a space, so it reads as a following sentence, e.g.
        // "Monitor it in … . 3T Lens runs …".
        return outcome + BACKGROUND_CREDENTIAL_NOTE;
    }
}
