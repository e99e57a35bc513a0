package app.lens;

import java.util.List;

/**
 * A successful plan for sending work to the task server: the tasks to send, in order, and the warnings to show the user
 * about options the server will not apply.
 */
public record ExportPlan(List tasks, List<String> warnings) implements ExportPlanResult
{
}
