package app.lens;

/**
 * The outcome of planning an export for 3T Lens.
 */
public sealed interface ExportPlanResult permits ExportPlan, ExportError
{
}
