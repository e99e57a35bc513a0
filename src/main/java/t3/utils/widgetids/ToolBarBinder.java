package t3.utils.widgetids;

/** TODO */
public class ToolBarBinder {
}
