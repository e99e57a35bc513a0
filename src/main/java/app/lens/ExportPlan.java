package app.lens;

import java.util.List;

/**
 * A successful plan for sending work to 3T Lens: the tasks to send, in order, and the warnings to show the user
 * about options the server will not apply.
 */
public record ExportPlan(List tasks, List<String> warnings) implements ExportPlanResult
{
}
