package app.lens;

public class ExportPlan
{
}
