package t3.utils.export.source;

public class TaskPanelBase
{
}
