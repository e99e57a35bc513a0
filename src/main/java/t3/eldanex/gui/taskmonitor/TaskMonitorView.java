package t3.eldanex.gui.taskmonitor;

public class TaskMonitorView
{
}
